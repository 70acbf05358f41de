/*
 * Diagnostics menu with two entries, trouble codes and O2 sensors, gated by the "isPurchased"
 * launch extra. Without it, both entries show Utils.showDiagHelp and get a lock icon. With it, the
 * trouble-code entry opens DiagStatusActivity and forwards the purchase and connection flags, and
 * the O2 entry only shows a dialog saying the mode is unsupported.
 */
package ru.zenmerel.dacarpro.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;

public class DiagSelectActivity extends AppCompatActivity {

    /**
     * Defaults to false and is also the fallback value when the extra is missing, so the entries
     * stay locked unless the caller passes true.
     */
    boolean isPurchased = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diag_select);

        isPurchased = getIntent().getBooleanExtra("isPurchased", isPurchased);
        TextView tvDtc = (TextView)findViewById(R.id.tvDtc);
        tvDtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPurchased){
                    Utils.showDiagHelp(DiagSelectActivity.this);
                }else{
                    Intent i =  new Intent(DiagSelectActivity.this, DiagStatusActivity.class);
                    i.putExtra("isPurchased", isPurchased);
                    // Forwarded so DiagStatusActivity can refuse to send commands when no OBD
                    // service is running.
                    i.putExtra("isServiceRunning", getIntent().getBooleanExtra("isServiceRunning",false));
                    startActivity(i);
                }
            }
        });

        TextView tvO2 = (TextView)findViewById(R.id.tvO2);
        tvO2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isPurchased){
                    Utils.showDiagHelp(DiagSelectActivity.this);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(DiagSelectActivity.this);
                    builder.setTitle("Vehicle restriction");
                    builder.setMessage("This mode is not supported by the calculator");
                    builder.setPositiveButton("Ok",null);
                    builder.show();
                }
            }
        });

        if (!isPurchased){
            // One drawable instance serves both views; the relative variant puts it at the end
            // edge, which is the right side in left-to-right layouts.
            Drawable lockIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock, null);
            tvDtc.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,lockIcon,null);
            tvO2.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,lockIcon,null);
        }


    }

}
