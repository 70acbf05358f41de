/*
 * Screen with two entries, info and terminal, both gated by the isPurchased extra, which is read
 * once in onCreate and defaults to false. Without a purchase, both show a lock icon, and tapping
 * either one shows the diagnostic help. With a purchase, info opens the identification screen.
 * Terminal first tells the gateway service to stop loading and then opens the terminal screen.
 * Both screens receive isPurchased.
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
import ru.zenmerel.dacarpro.io.ObdGatewayService;

public class EbuActivity extends AppCompatActivity {

    TextView tvInfo, tvTerminal;

    boolean isPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ebu);

        isPurchased = getIntent().getBooleanExtra("isPurchased",false);

        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInfo();
            }
        });
        tvTerminal = (TextView) findViewById(R.id.tvTerminal);
        tvTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminal();
            }
        });
        if (!isPurchased) {
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock, null);
            // The same lock drawable goes on the right of both labels. In a purchased state, the
            // drawables from the layout stay.
            tvInfo.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            tvTerminal.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        }
    }

    private void getInfo() {
        if (!isPurchased) {
            Utils.showDiagHelp(this);
        } else {
            Intent intent = new Intent(this, IdentificationActivity.class);
            intent.putExtra("isPurchased", isPurchased);
            startActivity(intent);
        }
    }

    private void terminal() {
        if (!isPurchased) {
            Utils.showDiagHelp(this);
        } else {
            // The stop-load intent is sent before the terminal screen starts. Only this path sends
            // it; info does not.
            Intent svc = new Intent(this, ObdGatewayService.class);
            svc.setAction("ru.zenmerel.cardashboard.io.ACTION_STOP_LOAD");
            startService(svc);

            Intent intent = new Intent(this, OBDTerminalActivity.class);
            intent.putExtra("isPurchased", isPurchased);
            startActivity(intent);
        }

    }
}
