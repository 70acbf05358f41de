/*
 * Checks the start paths and the main screen: the launcher intent resolving to SplashActivity, its
 * location-permission answer leading to MainActivity, boot opening the splash only with autostart
 * on, each main card opening its screen, the background picture setting, and exiting by two back
 * presses. Before each test a WiFi connection type is committed, so the main screen does not ask
 * for one, and a sticky battery broadcast gives the footer something to read. launch() resolves
 * and builds the splash as the launcher would, then lets its two-second fade-in run before the
 * test continues.
 */
package ru.zenmerel.dacarpro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import ru.zenmerel.dacarpro.activities.*;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.services.MyLocationService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start from the launcher, autostart after boot, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The application object the tests run in, cast to TheApp so its own methods are reachable.
     */
    private final TheApp app = (TheApp) TheApp.getContext();

    @Before
    public void chosenWifi() {
        // A connection type already chosen, pointing at no adapter: the main screen doesn't ask.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connection_type_selector", "WiFi").commit();
        // The device's sticky battery state, which the footer reads.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
    }

    private ActivityController<SplashActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher intent the way the home screen would; the first match must be the
        // splash screen.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Advances the main looper's clock by 2 s so the fade-in and anything posted behind it
        // run.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);   // the fade-in ends
        return c;
    }

    @Test
    public void launcherAsksForLocationThenOpensMain() {
        ActivityController<SplashActivity> c = launch();
        SplashActivity splash = c.get();
        // After the first start the app list holds 12 slots.
        assertEquals(12, new SQLManager().loadApps(splash).size());
        // The permission request is open; the splash waits for the answer.
        assertNotNull(shadowOf(splash).getLastRequestedPermission());
        assertFalse(splash.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every asked
        // permission reads as granted.
        int[] granted = new int[asked.length];
        splash.onRequestPermissionsResult(100, asked, granted);
        // Granted location starts MyLocationService, then the main screen opens and the splash
        // finishes.
        assertEquals(MyLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second start keeps the 12 slots.
        launch();
        // A second launch must not add slots on top of the first 12.
        assertEquals(12, new SQLManager().loadApps(app).size());
    }

    @Test
    public void deniedLocationStillOpensMain() {
        SplashActivity splash = launch().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        // Every answer set to PERMISSION_DENIED, unlike the zero-filled array in the previous
        // test.
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(100, asked, denied);
        // Denied location starts no service, yet the main screen still opens.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootOpensSplashOnlyWithAutostart() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        // With autostart unset, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Written with commit() so the receiver reads true when the second broadcast arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_autostart", true).commit();
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mainCardsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With no subscription the main screen shows its ad view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());   // no subscription: ads
        // cards and screens are parallel arrays: card i must start screens[i].
        int[] cards = {R.id.drive, R.id.systems, R.id.statistics, R.id.diagnostics, R.id.additional, R.id.settings};
        Class<?>[] screens = {DriveActivity.class, SystemsActivity.class, StatisticsActivity.class,
                DiagnosticActivity.class, ExtensionsNewActivity.class, SettingsActivity.class};
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each started screen is also built and idled, so it must come up from that very
            // intent.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void backgroundFollowsSetting() throws Exception {
        // A 4x3 PNG written into the backgrounds folder, then named in the "back" setting.
        File file = new File(Utils.getBackgroundsFolder() + "mine.png");
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        new SQLManager().saveSetting("back", "mine.png", app);
        ImageView back = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.background);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) back.getDrawable()).getBitmap();
        assertEquals("4x3", shown.getWidth() + "x" + shown.getHeight());

        // An empty name makes the main screen fall back to the app's own background drawable.
        new SQLManager().saveSetting("back", "", app);
        back = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.background);
        assertEquals(R.drawable.background, shadowOf(back.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        // The first press only shows the "press again" toast.
        assertEquals(app.getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Waiting 2100 ms lets the two-second window lapse, so the next press starts a new window
        // instead of exiting.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // A press inside the window finishes the main screen.
        assertTrue(main.isFinishing());
    }
}
