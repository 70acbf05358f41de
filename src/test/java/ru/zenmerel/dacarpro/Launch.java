/*
 * Drives one app start under Robolectric and prints the visible text of each screen to standard
 * output. It points the saved Wi-Fi connection settings at a local Elm327Server and posts a sticky
 * battery broadcast. It then builds the launcher's activity, grants the location permissions that
 * activity asked for, and builds whatever screen it starts next. The framework does not start the
 * OBD service here, so a loop builds and starts each ObdGatewayService intent by hand and then
 * prints the main screen again.
 */
package ru.zenmerel.dacarpro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.Elm327Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher does, with the ELM327 stand-in as the Wi-Fi adapter, and prints
 * what the first screens show. Not part of the test suite: run it with -Dtest=Launch (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        try (Elm327Server elm = Elm327Server.start("stubs/car-state.txt", 0)) {
            android.content.Context app = TheApp.getContext();
            // The server's port is read after it starts and saved as a string, the form the
            // connection preferences keep. commit writes synchronously, so the activities built
            // next read these values at once.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connection_type_selector", "WiFi")
                    .putString("ip_addr", "localhost").putString("port", String.valueOf(elm.getPort())).commit();
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher intent names the first screen, and screen() resolves its class. setup
            // runs create, start, resume and visible in turn.
            Activity splash = Robolectric.buildActivity(screen(launch), launch).setup().get();
            // Advancing the main looper by two seconds lets delayed work posted by the first
            // screen run before its text is printed.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            print(splash);
            System.out.println("asks for: " + String.join(", ", shadowOf(splash).getLastRequestedPermission().requestedPermissions) + " -> allowed");
            shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
            // A fresh int array is all zeros, which is PERMISSION_GRANTED for every permission
            // asked, so the screen sees each request allowed.
            splash.onRequestPermissionsResult(100, asked, new int[asked.length]);
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(screen(next), next).setup().get();
            print(main);
            for (int i = 0; i < 60; i++) {   // the OBD service runs its setup with the adapter, on its own thread
                // Each pass takes at most one recorded service start. Robolectric only records
                // starts, so a matching intent is built and started here. The real sleep gives the
                // service's own thread time, and the looper then advances 100 ms. Sixty passes
                // give about three seconds of wall time.
                Intent service = shadowOf((android.app.Application) app).getNextStartedService();
                if (service != null && service.getComponent().getClassName().endsWith("ObdGatewayService"))
                    Robolectric.buildIntentService(ru.zenmerel.dacarpro.io.ObdGatewayService.class, service).create().get().onStartCommand(service, 0, 0);
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            print(main);
        }
    }

    /**
     * Throws if the intent has no component, or if its class is missing or is not an Activity
     * subclass.
     */
    private static Class<? extends Activity> screen(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the view tree depth first. An invisible or gone view hides its whole subtree. Line
     * breaks inside a text are printed as " / ", so each text stays on one output line.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
    }
}
