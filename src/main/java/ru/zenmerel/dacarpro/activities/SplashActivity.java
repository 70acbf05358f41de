/*
 * Startup screen that seeds the app slot table, plays a fade-in and then moves on to the main
 * screen. onCreate loads saved app slots through SQLManager; when there are none it saves twelve
 * blank ones. Any exception there is written as a stack trace to a file on external storage.
 * onStart plays the fade-in, and its end triggers the location permission check. With both
 * location permissions the location service starts before MainActivity opens; otherwise
 * EasyPermissions asks, and the grant or deny callback decides whether the service starts. Each of
 * these paths ends by opening MainActivity and finishing the splash.
 */
package ru.zenmerel.dacarpro.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.classes.Apps;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.services.MyLocationService;

/**
 * Стартовый экран
 */
public class SplashActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, EasyPermissions.PermissionCallbacks {
    static final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try {
            List<Apps> appsList = new SQLManager().loadApps(this);

            // First run: fill the app slots with empty entries
            if (appsList.size() == 0)

            {
                // Twelve slots with ids 0 to 11, each saved separately so later screens find a
                // full set.
                for (int i = 0; i < 12; i++) {
                    appsList.add(new Apps(i, ""));

                }
                for (Apps app : appsList) {
                    new SQLManager().saveApp(app, this);
                }
            }
        } catch (Exception e) {
            // Only the frames are recorded, under a header line with one frame per line; the
            // exception's message is not included.
            StringBuilder sb = new StringBuilder();
            sb.append("DacarStackTrace\n\n");
            for (StackTraceElement el :
                    e.getStackTrace()) {
                sb.append(el.toString()).append("\n");
            }

            writeToFile(sb.toString());
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs from onStart, so the animation plays again whenever the activity becomes visible.
        intro();
    }

    private void writeToFile(String data) {
        try {
            // A Dacar folder under the external storage root, created when missing. An IOException
            // anywhere here is only logged.
            File sdCard = new File(Environment.getExternalStorageDirectory() + "/Dacar");
            if (!sdCard.exists()) {
                sdCard.mkdirs();
            }

            File file = new File(sdCard, "stackTrace.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening without append truncates the file, so it holds only the latest trace;
            // try-with-resources closes the stream.
            try (FileOutputStream f = new FileOutputStream(file)) {

                f.write(data.getBytes());
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    private void intro() {
        ImageView imgSplash = (ImageView) findViewById(R.id.imgSplash);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Moving on only at the animation's end keeps the splash on screen for the whole
                // fade-in.
                startServices();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imgSplash.startAnimation(myFadeInAnimation);

    }

    private void startServices() {
        startLocationService();
    }


    private void startLocationService() {
        // Only the two location permissions are checked and requested here.
        String[] permissions =
                {Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            startService(new Intent(this, MyLocationService.class));
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // Asynchronous: the answer returns through onRequestPermissionsResult, which hands it
            // to EasyPermissions to call onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, REQUEST_PERMISSIONS, permissions)
                            .setRationale(R.string.location_rationale)
                            .setPositiveButtonText(R.string.ok)
                            .setNegativeButtonText(R.string.cancel)
                            .build());
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Same steps as the path where the permissions were already held.
        startService(new Intent(this, MyLocationService.class));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // On denial the main screen still opens, but the location service is not started.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // This forwarding is what makes EasyPermissions invoke the granted and denied callbacks
        // above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, results,
                this);
    }
}
