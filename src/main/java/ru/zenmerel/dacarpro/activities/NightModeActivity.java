/*
 * Night display of clock, date and current speed. While the activity is resumed it registers a
 * TimeChangeReceiver that calls onTimeChanged, and a LocationReceiver on a custom location
 * broadcast that calls onMyLocationReceived. Both are unregistered in onPause, so nothing updates
 * while the screen is hidden. Speed is shown in km/h or mph depending on the app-wide TheApp.km
 * flag.
 */
package ru.zenmerel.dacarpro.activities;

import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.receivers.LocationReceiver;
import ru.zenmerel.dacarpro.receivers.TimeChangeReceiver;

public class NightModeActivity extends AppCompatActivity implements TimeChangeReceiver.OnTimeChangedListener, LocationReceiver.IMyLocationReceived {
    TimeChangeReceiver timeChangeReceiver;
    LocationReceiver locationReceiver;
    TextView tvTime;
    TextView tvDate;
    TextView tvSpeed;
    TextView tvMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nightmode);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvMetrics = (TextView) findViewById(R.id.tvMetrics);
        // Placeholder until the first location broadcast arrives.
        tvSpeed.setText("--");


    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are created once and reused. Every resume registers them again, which pairs
        // with the unregister calls in onPause.
        if (timeChangeReceiver == null) {
            timeChangeReceiver = new TimeChangeReceiver(this);
        }
        if (locationReceiver == null) {
            locationReceiver = new LocationReceiver(this);
        }
        registerReceiver(timeChangeReceiver, TimeChangeReceiver.getIntentFilter());
        registerReceiver(locationReceiver, new IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"));
        // Fills in the clock right away instead of waiting for the first time broadcast.
        onTimeChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(timeChangeReceiver);
        unregisterReceiver(locationReceiver);
    }

    @Override
    public void onMyLocationReceived(final Location loc) {
        if (tvSpeed != null) {
            int speed;
            if (TheApp.km) {
                // getSpeed is in metres per second, and times 3600 / 1000 gives km/h. For example,
                // 25 m/s gives 90; the int cast truncates toward zero.
                speed = (int) (loc.getSpeed() * 3600 / 1000);
                tvMetrics.setText(getString(R.string.km_h));
            } else {
                // Divides by 1609 metres per mile instead. For example, 25 m/s gives 90000 / 1609
                // = 55.9, shown as 55.
                speed = (int) (loc.getSpeed() * 3600 / 1609);
                tvMetrics.setText(getString(R.string.ml_h));
            }
            // Below 1 the unit label is cleared, so standing still shows just 0 with no unit.
            if (speed < 1) {
                tvMetrics.setText("");
            }

            tvSpeed.setText(String.valueOf(speed));
        }
    }

    @Override
    public void onRangeUpdated(float range) {

    }

    @Override
    public void onTimeChanged() {
        // Guards against a time callback arriving before the views are bound.
        if (tvTime != null) {
            Calendar c = Calendar.getInstance();
            tvTime.setText(Utils.calendarToTime(c));
            tvDate.setText(Utils.calendarToDate(c));
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }
}
