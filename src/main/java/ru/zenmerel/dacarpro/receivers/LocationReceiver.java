/*
 * Turns GPS location broadcasts into per-weekday driving statistics and forwards each accepted fix
 * to a listener. Each fix is filtered by provider, accuracy and speed. When speed falls through
 * the threshold of 2, the time since the last start is added to the day's stored runtime and the
 * day's average speed is recomputed. When speed rises through it, a new start time is recorded.
 */
package ru.zenmerel.dacarpro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.Calendar;
import java.util.Objects;

import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.data.SQLManager;

/**
 * Ресивер локации
 *
 */

public class LocationReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every instance, and a stop is judged against the last accepted
     * speed from any receiver.
     */
    private static float lastSpeed=0;
    private IMyLocationReceived mListener;
    private long lastStartTime= Calendar.getInstance().getTimeInMillis();

    public LocationReceiver(IMyLocationReceived listener){
        this.mListener = listener;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), "ru.zenmerel.cardashboard.services.LOCATION_CHANGED")){

            String provider = intent.getStringExtra("provider");
            // A missing provider extra is accepted; any named provider other than gps drops the
            // fix.
            if (provider != null) {
                if (!provider.equals("gps"))
                    return;
            }
            Location newLocation = intent.getParcelableExtra("location");
            float distance = intent.getFloatExtra("distance",0);

            if (newLocation.hasAccuracy() && newLocation.getAccuracy() > 100) {
                return;
            }

            // Скорость в км/ч или в милях/ч
            float currentSpeed = 3600 * newLocation.getSpeed() / (TheApp.km?1000:1609);

            // Metres per second times 3600 over 1000 gives km/h, so 10 m/s becomes 36; readings
            // above 180 are ignored and leave lastSpeed unchanged.
            if (currentSpeed>180)
                return;

            // A stop needs the previous speed above 2 and the current one below 2, so a speed of
            // exactly 2 triggers neither branch.
            boolean stopping = currentSpeed < 2 & lastSpeed > 2;
            boolean starting = currentSpeed > 2 & lastSpeed < 2;
            if (stopping) {
                //если остановились
                Calendar cal = Calendar.getInstance();
                long currentTime = cal.getTimeInMillis();
                long iterationTime = (currentTime - lastStartTime);
                SQLManager sqlManager = new SQLManager();

                // Calendar numbers Sunday 1 to Saturday 7, so this maps Monday to 0 and Sunday,
                // through -1, to 6.
                int day = cal.get(Calendar.DAY_OF_WEEK) - 2;
                if (day < 0)
                    day = 6;
                long currentRuntime = (long) sqlManager.getStatisticsValueForDay("statistics_time", day, context);
                currentRuntime = currentRuntime + iterationTime;
                sqlManager.saveStatisticsValueForDay("statistics_time", day, currentRuntime, context);
                // считаем среднюю скорость
                float currentMileage = sqlManager.getStatisticsValueForDay("statistics_mileage", day, context);
                // Runtime is in milliseconds, so dividing by 1000 and 3600 gives hours; for
                // example, mileage 30 over 1,800,000 ms is 30 / 0.5 = 60.
                float avgSpeed = currentMileage / ((float) currentRuntime / 1000 / 3600);
                if (avgSpeed < 188)
                    sqlManager.saveStatisticsValueForDay("statistics_speed", day, (currentMileage / ((float) currentRuntime / 1000 / 3600)), context);

            } else if (starting) {
                lastStartTime=Calendar.getInstance().getTimeInMillis();
            }
            lastSpeed=currentSpeed;
            if (mListener!=null) {
                mListener.onMyLocationReceived(newLocation);
                mListener.onRangeUpdated(distance);
            }
        }
    }

    /**
     * Интерфейс для передачи локации наружу
     */
    public interface IMyLocationReceived{
        void onMyLocationReceived(Location location);
        void onRangeUpdated(float range);
    }
}
