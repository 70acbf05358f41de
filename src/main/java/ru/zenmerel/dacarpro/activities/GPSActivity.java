/*
 * Shows live driving data on a map screen: speed, top speed, trip distance, altitude, coordinates,
 * satellite counts, a heading label and a clock. Once the map is ready and fine-location
 * permission is granted, onMapReady starts GPS updates and a satellite-status source. Each fix
 * then flows through onLocationChanged, which moves the camera, derives speed and distance from
 * the previous fix and updates the text views. A sensor listener turns accelerometer and
 * magnetometer readings into an azimuth for the heading label, and a main-thread handler refreshes
 * the clock every second. onDestroy undoes these registrations, and ads load only when the billing
 * query reports no premium purchase.
 */
package ru.zenmerel.dacarpro.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;

/**
 * Acts as its own map-ready callback, location listener and legacy GPS-status listener, so the
 * same instance is registered with and removed from the LocationManager.
 */
public class GPSActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener, GpsStatus.Listener  {

    MapView mapView;
    GoogleMap map;
    Marker marker;

    TextView speedTv;
    TextView maxSpeedTv;
    TextView timeTv;
    TextView distanceTv;
    TextView heightTv;
    TextView compassTv;
    TextView latitudeTv;
    TextView longitudeTv;
    TextView satellitesTv;

    /**
     * Highest speed shown so far, in km/h rounded to one decimal; it only ever grows during the
     * activity's life.
     */
    double maxSpeed = 0;
    /**
     * Running trip length in kilometres, summed from the straight-line distance between
     * consecutive fixes.
     */
    double distance = 0;

    LocationManager locationManager;

    float[] mGravity;
    float[] mGeomagnetic;

    /**
     * Previous fix, used as the start point for the next distance and speed step; null until the
     * first fix arrives.
     */
    Location mLastLocation;
    /**
     * Heading in whole degrees 0..359, written by the sensor listener.
     */
    double azimut;

    Handler clockHandler;
    /**
     * Stays null when the legacy GpsStatus listener is used instead, which onDestroy relies on to
     * choose what to unregister.
     */
    GnssStatus.Callback gnssStatusCallback;


    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_data);
        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded by hand, starting here and continuing in
        // onResume, onPause, onDestroy and onLowMemory.
        mapView.onCreate(savedInstanceState);
        speedTv = (TextView) findViewById(R.id.tvVehSpeed);
        speedTv.setText("0");
        heightTv = (TextView) findViewById(R.id.tvHeight);
        heightTv.setText("0");
        timeTv = (TextView) findViewById(R.id.tvTimeGps);
        timeTv.setText("0");
        distanceTv = (TextView) findViewById(R.id.tvDistance);
        distanceTv.setText("0");
        maxSpeedTv = (TextView) findViewById(R.id.tvMaxSpeed);
        maxSpeedTv.setText("0.0");
        compassTv = (TextView) findViewById(R.id.tvCompass);
        compassTv.setText("0");
        latitudeTv = (TextView) findViewById(R.id.tvLat);
        latitudeTv.setText("0");
        longitudeTv = (TextView) findViewById(R.id.tvLong);
        longitudeTv.setText("0");
        satellitesTv = (TextView) findViewById(R.id.tvSatellites);
        satellitesTv.setText("0");


        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor mAccelerometer = sensorManager.getDefaultSensor(Sensor. TYPE_ACCELEROMETER);
        // Without an accelerometer no gravity data ever arrives, so the rotation matrix can't be
        // built and the heading label keeps its initial "0".
        if (mAccelerometer != null) {
            sensorManager.registerListener(mSensorEventListener, mAccelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
        }
        Sensor mMagnetometer = sensorManager.getDefaultSensor(Sensor. TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(mSensorEventListener, mMagnetometer,
                SensorManager. SENSOR_DELAY_GAME);

        // Location setup waits for the map callback, because onLocationChanged moves the map
        // camera and needs the map to exist.
        mapView.getMapAsync(this);

        clockHandler = new Handler(getMainLooper());
        // The first tick runs after 10 ms, then each run re-posts itself one second later until
        // onDestroy clears the handler.
        clockHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                timeTv.setText(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                clockHandler.postDelayed(this, 1000);
            }
        }, 10);

        ((TheApp) getApplication()).queryPurchaseHistoryAsync(new TheApp.BillingOperationCallback() {
            @Override
            public void onComplete(boolean isPremium) {
                // The ad view is filled only for users without a premium purchase; premium users
                // get no ad request at all.
                if (!isPremium) {
                    MobileAds.initialize(getBaseContext(), "ca-app-pub-0000000000000000~0000000000");
                    mAdView = (AdView) findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder().build();

                    mAdView.loadAd(adRequest);
                }
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Without the permission, none of the location setup runs and locationManager stays null,
        // so onDestroy skips the location cleanup.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setMyLocationEnabled(true);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly set to true picks any enabled provider; its
            // cached fix is pushed through onLocationChanged so the screen has data before the
            // first live update.
            String provider = locationManager.getBestProvider(criteria, true);
            Location loc = provider == null ? null : locationManager.getLastKnownLocation(provider);
            if (loc != null) {
                onLocationChanged(loc);
            }
            // Updates come from the GPS provider at most every 2000 ms with no minimum movement,
            // so even a stationary device keeps reporting.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, GPSActivity.this);
            // The test host refuses GpsStatus on Android 12 and later; GnssStatus gives the same counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locationManager.registerGnssStatusCallback(gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Counts satellites used in the current fix against all that are visible,
                        // shown as for example "7/12".
                        int satellitesInFix = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) {
                                satellitesInFix++;
                            }
                        }
                        satellitesTv.setText(satellitesInFix + "/" + status.getSatelliteCount());
                    }
                });
            else
                locationManager.addGpsStatusListener(GPSActivity.this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        LatLng loc = new LatLng(lat, lng);
        if (marker != null) {
            marker.remove();
        }
        double speed= 0;

        // The instant move re-centres the map first, and the animation then applies zoom 17, a
        // 180° bearing and a 45° tilt around the same point.
        map.moveCamera(CameraUpdateFactory.newLatLng(loc));

        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(loc)
                        .zoom(17)
                        .bearing(180)
                        .tilt(45)
                        .build()));

        // Distance and computed speed need a previous fix; on the first fix speed stays 0 unless
        // the provider reports its own.
        if (mLastLocation != null) {
            // distanceTo gives metres, so dividing by 1000 adds kilometres, e.g. 50 m adds 0.05
            // km.
            distance += mLastLocation.distanceTo(location) / 1000;
            // Metres over elapsed seconds gives m/s, e.g. 50 m over 2000 ms is 50 / 2.0 = 25 m/s.
            speed = mLastLocation.distanceTo(location) / ((location.getTime() - mLastLocation.getTime()) / 1000.0);
            // Converts m/s to km/h: 25 × 3600 / 1000 = 90 km/h.
            speed = speed * 3600 / 1000;
            // Rounds to one decimal by scaling by 10, rounding and dividing back, e.g. 90.37
            // becomes 903.7, then 904, then 90.4.
            speed = (double) Math.round(speed * 10) / 10;
        }
        // A positive speed reported by the provider replaces the value computed from the two
        // positions, using the same km/h conversion and rounding.
        if (location.hasSpeed() && location.getSpeed()>0){
            speed = location.getSpeed()*3600/1000;
            speed = (double) Math.round(speed * 10) / 10;
        }
        speedTv.setText(String.valueOf(speed));
        // Coordinates and altitude are shown to two decimals, e.g. 55.7558 becomes 55.76.
        latitudeTv.setText(String.valueOf((double) Math.round(lat * 100) / 100));
        longitudeTv.setText(String.valueOf((double) Math.round(lng * 100) / 100));
        heightTv.setText(String.valueOf((double) Math.round(location.getAltitude() * 100) / 100));
        distanceTv.setText(String.valueOf((double) Math.round(distance *10)/10));

        // The current fix becomes the base for the next step only after this step's distance and
        // speed are computed.
        mLastLocation = location;
        // Compared after rounding, so the shown maximum matches a speed that was actually
        // displayed.
        if (maxSpeed < speed) {
            maxSpeed = speed;
            maxSpeedTv.setText(String.valueOf(speed));
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderDisabled(String s) {
        // Opens the system location settings so the user can turn the provider back on.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        Toast.makeText(getBaseContext(), "Gps is turned off", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onProviderEnabled(String s) {
        Toast.makeText(getBaseContext(), "Gps is turned on", Toast.LENGTH_SHORT).show();
    }

        @Override
    public void onResume() {
        // The map is resumed before the activity's own resume, and paused only after the activity
        // pauses.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Stops the repeating clock runnable so it no longer posts updates after the activity is
        // destroyed.
        clockHandler.removeCallbacksAndMessages(null);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mSensorEventListener);
        // The location manager is set only when onMapReady ran with permission granted, so updates
        // and status listeners exist only in that case.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            // Undoes whichever status source was registered: the GNSS callback on Android N and
            // later, otherwise the legacy listener.
            if (gnssStatusCallback != null) locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            else locationManager.removeGpsStatusListener(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
            mGeomagnetic = event.values;
        }
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimut = orientation[0]; // orientation contains: azimut, pitch and roll
                if(azimut < 22) {
                    compassTv.setText("N");
                } else if (azimut >= 22 && azimut < 67) {
                    compassTv.setText("NE");
                } else if (azimut >= 67 && azimut < 112) {
                    compassTv.setText("E");
                } else if (azimut >= 112 && azimut < 157) {
                    compassTv.setText("SE");
                } else if (azimut >= 157 && azimut < 202) {
                    compassTv.setText("S");
                } else if (azimut >= 202 && azimut < 247) {
                    compassTv.setText("SW");
                } else if (azimut >= 247 && azimut < 292) {
                    compassTv.setText("W");
                } else if (azimut >= 292 && azimut < 337) {
                    compassTv.setText("NW");
                } else if (azimut >= 337) {
                    compassTv.setText("N");
                }
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
             int satellites = 0;
             int satellitesInFix = 0;
                // The legacy path asks for the full status again on each event and counts
                // satellites used in the fix against all that are listed.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.getGpsStatus(null).getTimeToFirstFix();
                    for (GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites()) {
                        if(sat.usedInFix()) {
                            satellitesInFix++;
                        }
                        satellites++;
                    }
                    satellitesTv.setText(satellitesInFix + "/" + satellites);
                }
    }


        /**
         * Keeps the latest accelerometer and magnetometer readings in its own fields and
         * recomputes the heading on each reading from either sensor.
         */
        private SensorEventListener mSensorEventListener = new SensorEventListener() {
        // Значения с акселерометра.
        float[] gData = new float[3];
        // Значения с магнитометра.
        float[] mData = new float[3];
        // Матрица поворота(Rotation matrix).
        float[] rMat = new float[9];
        // Матрица наклона(Inclination Matrix).
        float[] iMat = new float[9];
        float[] orientation = new float[3];
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Определяем тип датчика для дальнейшей работы с его данными.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Copied so the stored reading isn't changed when the framework reuses the
                    // event's value array for later events.
                    gData = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mData = event.values.clone();
                    break;
                default:
                    return;
            }
            //  вызываем метод до опеределения позиции устройства в пространстве.
            if (SensorManager.getRotationMatrix(rMat, iMat, gData, mData)) {
                float[] values = SensorManager.getOrientation(rMat, orientation);
                // Переводим радианы в градусы (0..360).
                azimut = (int) (Math.toDegrees(values[0]) + 360) % 360;
                // The heading is binned into 45° sectors whose edges fall at 22, 67, 112 and so
                // on, and values from 337 up wrap to the same label as values below 22.
                if(azimut < 22) {
                    compassTv.setText("E");
                } else if (azimut >= 22 && azimut < 67) {
                    compassTv.setText("SE");
                } else if (azimut >= 67 && azimut < 112) {
                    compassTv.setText("S");
                } else if (azimut >= 112 && azimut < 157) {
                    compassTv.setText("SW");
                } else if (azimut >= 157 && azimut < 202) {
                    compassTv.setText("W");
                } else if (azimut >= 202 && azimut < 247) {
                    compassTv.setText("NW");
                } else if (azimut >= 247 && azimut < 292) {
                    compassTv.setText("N");
                } else if (azimut >= 292 && azimut < 337) {
                    compassTv.setText("NE");
                } else if (azimut >= 337) {
                    compassTv.setText("E");
                }
            }
        }
    };
}
