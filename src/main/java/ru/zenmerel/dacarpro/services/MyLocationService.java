package ru.zenmerel.dacarpro.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Calendar;

import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.data.SQLManager;

/**
 * Сервис локации. Started by SplashActivity once location permission is granted. Each GPS fix is
 * broadcast as "ru.zenmerel.cardashboard.services.LOCATION_CHANGED" (LocationReceiver); the distance
 * from the previous fix, in km or miles as TheApp.km says, is added to the day's statistics_mileage,
 * and that day's mileage goes out as "distance" (the range the footer shows).
 */
public class MyLocationService extends Service implements LocationListener {

    private LocationManager locationManager;
    private Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that LocationReceiver drops for its accuracy adds nothing; the next one is measured from the last that counted.
        boolean dropped = location.hasAccuracy() && location.getAccuracy() > 100;
        float distance = lastLocation == null || dropped ? 0 : lastLocation.distanceTo(location) / (TheApp.km ? 1000 : 1609);
        if (!dropped) lastLocation = location;

        // A new weekday zeroes its slot first, so the distance goes to the fresh day.
        Utils.checkWeekDay(this);
        // Monday = 0 ... Sunday = 6
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
        if (day < 0)
            day = 6;
        SQLManager sqlManager = new SQLManager();
        float mileage = sqlManager.getStatisticsValueForDay("statistics_mileage", day, this) + distance;
        sqlManager.saveStatisticsValueForDay("statistics_mileage", day, mileage, this);

        Intent intent = new Intent("ru.zenmerel.cardashboard.services.LOCATION_CHANGED");
        intent.putExtra("provider", location.getProvider());
        intent.putExtra("location", location);
        intent.putExtra("distance", mileage);
        sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
