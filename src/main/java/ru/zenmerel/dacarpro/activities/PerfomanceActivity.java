/*
 * Acceleration timer fed by OBD speed results. A tap on the start button works only when the
 * intent's isPurchased extra is true; it clears the three threshold flags and records the start
 * time. Each SPEED result updates the current speed, and onResult then compares it with 100, 80
 * and 120. The 0-100 time runs from the tap and the 80-120 time from the first result at or above
 * 80; each is shown once, in green, with one decimal. Separately, an asynchronous billing history
 * query loads a banner ad only when the user is not premium.
 */
package ru.zenmerel.dacarpro.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;

public class PerfomanceActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {
    public static final String TAG = "PerfomanceActivity";
    boolean isPurchased;
    ODBServiceStatusReceiver mOdbServiceStatusReceiver;
    ImageButton btnStart;
    TextView tvCurrentSpeed;
    TextView tv0100;
    TextView tv80120;
    boolean running;
    long startTime;
    long time80;
    boolean is80;
    boolean is100;
    boolean is120;
    int speed;
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance_new);
        // Defaults to false, so without the extra every tap only shows the help dialog.
        isPurchased = getIntent().getBooleanExtra("isPurchased", false);
        btnStart = (ImageButton) findViewById(R.id.btnStart);
        tvCurrentSpeed = (TextView) findViewById(R.id.tvCurrentSpeed);
        tv0100 = (TextView) findViewById(R.id.tv0100);
        tv80120 = (TextView) findViewById(R.id.tv80120);
        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (!isPurchased) {
                    Utils.showDiagHelp(PerfomanceActivity.this);

                } else {
                    start();
                }
            }
        });
        TheApp app = (TheApp) getApplication();
        // The ad is loaded only inside this callback, after the billing query completes, and only
        // for non-premium users.
        app.queryPurchaseHistoryAsync(new TheApp.BillingOperationCallback() {
            @Override
            public void onComplete(boolean isPremium) {
                if (!isPremium) {
                    MobileAds.initialize(getBaseContext(), "ca-app-pub-0000000000000000~0000000000");
                    mAdView = (AdView) findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    mAdView.loadAd(adRequest);
                }
            }
        });
    }


    private void start() {
        running = true;
        // Both speed labels turn red to show that a timing run is active.
        TextView tvSpeed = (TextView) findViewById(R.id.textSpeed);
        tvSpeed.setTextColor(Color.RED);
        tvSpeed = (TextView) findViewById(R.id.textSpeed2);
        tvSpeed.setTextColor(Color.RED);
        // Clearing the flags lets a later tap time a fresh run; the old times stay on screen until
        // they are overwritten.
        is100 = false;
        is120 = false;
        is80 = false;
        // Wall-clock milliseconds; both measured intervals are differences of
        // System.currentTimeMillis.
        startTime = System.currentTimeMillis();

    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mOdbServiceStatusReceiver);
    }

    @Override
    public void onStatusReceived(String status) {

    }

    @Override
    public void onStatUpdated() {

    }

    @Override
    public void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit) {
        // Only SPEED results change speed. Other commands still run the checks below, using the
        // last speed seen.
        if (cmdId.equals("SPEED")) {
            tvCurrentSpeed.setText(formattedResult);
            // The raw result is parsed as a whole number for the thresholds, while the formatted
            // text is what gets displayed.
            speed = Integer.parseInt(cmdResult);
        }

        if (running) {
            long end;
            double seconds;
            // Evaluated on every result after start, and is100 makes sure the time is written only
            // once per run.
            if (!is100 && speed >= 100) {
                end = System.currentTimeMillis();
                // Integer division truncates to tenths. For example, 8765 ms / 100 = 87, and 87 /
                // 10.0 = 8.7 seconds.
                seconds = (end - startTime) / 100 / 10.0;
                tv0100.setText(String.valueOf(seconds));
                tv0100.setTextColor(Color.GREEN);
                is100 = true;
                Log.v(TAG, "SPEED 100");
            }

            // This check runs before the 120 check, so a single result can both set the 80 mark
            // and complete the 80-120 interval.
            if (!is80 && speed >= 80) {
                is80 = true;
                time80 = System.currentTimeMillis();
                Log.v(TAG, "SPEED 80");
            }
            if (is80 && !is120 && speed >= 120) {
                end = System.currentTimeMillis();
                // Same tenths arithmetic as above, measured from time80 instead of the tap.
                seconds = (end - time80) / 100 / 10.0;
                tv80120.setText(String.valueOf(seconds));
                tv80120.setTextColor(Color.GREEN);
                is120 = true;
                Log.v(TAG, "SPEED 120");
            }
        }


    }

    @Override
    public void onNotSupported(String cmdId) {

    }
}
