/*
 * Menu screen offering the data-tables and performance sections, both locked behind a purchase
 * flag passed in by the caller. When the flag is missing or false, tapping either entry shows a
 * help dialog instead of opening the section, and both entries show a lock icon.
 */
package ru.zenmerel.dacarpro.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;

public class MeasuresSelectActivity extends AppCompatActivity {

    /**
     * Read once from the launching intent; defaults to false when the extra is absent.
     */
    boolean isPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measures_select);

        TextView tvTables = (TextView) findViewById(R.id.tvTables);
        TextView tvPerfomance = (TextView) findViewById(R.id.tvPerfomance);
        isPurchased = getIntent().getBooleanExtra("isPurchased",false);

        tvTables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unpaid users get the help dialog rather than the tables screen.
                if (!isPurchased){
                    Utils.showDiagHelp(MeasuresSelectActivity.this);
                }else{
                    startActivity(new Intent(MeasuresSelectActivity.this, OBDTableActivity.class));
                }
            }
        });

        tvPerfomance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPurchased){
                    Utils.showDiagHelp(MeasuresSelectActivity.this);
                }else{
                    Intent perfomance = new Intent(MeasuresSelectActivity.this, PerfomanceActivity.class);
                    // The purchase flag is passed on so the performance screen applies the same
                    // gating.
                    perfomance.putExtra("isPurchased", isPurchased);
                    startActivity(perfomance);
                }
            }
        });

        if (!isPurchased) {
            // The lock icon goes to the right of the text; the left, top and bottom drawables are
            // cleared.
            Drawable lockImg = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock, null);
            tvTables.setCompoundDrawablesWithIntrinsicBounds(null, null, lockImg, null);
            tvPerfomance.setCompoundDrawablesWithIntrinsicBounds(null, null, lockImg, null);
        }
    }


}
