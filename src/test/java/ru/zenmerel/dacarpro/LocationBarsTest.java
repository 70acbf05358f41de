/*
 * Robolectric tests of the location path: GPS fixes simulated on the LocationManager shadow reach
 * MyLocationService, and the tests read the effects from MainActivity's header and footer
 * fragments and from the per-weekday statistics tables through SQLManager. launch() plays the real
 * start sequence: the splash screen, then the service and the main screen it starts. drive() moves
 * a latitude field north, so each fix lies a known distance from the previous one. OBD readings
 * are injected as ObdGatewayService result broadcasts, and setUp resets the static state the app
 * keeps between tests.
 */
package ru.zenmerel.dacarpro;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import com.yandex.runtime.sensors.internal.ActivityService;
import ru.zenmerel.dacarpro.activities.MainActivity;
import ru.zenmerel.dacarpro.activities.SettingsActivity;
import ru.zenmerel.dacarpro.activities.SplashActivity;
import ru.zenmerel.dacarpro.activities.WeatherActivity;
import ru.zenmerel.dacarpro.classes.OpenWeatherMap;
import ru.zenmerel.dacarpro.data.SQLHelper;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.fragments.FooterBarFragment;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.receivers.LocationReceiver;
import ru.zenmerel.dacarpro.services.MyLocationService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Location service, header and footer bars, activity recognition. */
@RunWith(RobolectricTestRunner.class)
public class LocationBarsTest {
    private Application app;
    private final SQLManager sql = new SQLManager();
    private MainActivity main;
    /**
     * Set only by launch(), so tests that never call it cannot use bar() or text().
     */
    private ActivityController<MainActivity> mainController;
    /**
     * Latitude of the last simulated fix, in degrees. drive() and the bad-fix test move it north.
     * JUnit makes a new instance for each test, so it starts again at 55.
     */
    private double lat = 55.0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // each test has its own app and database; the helper kept in a static would hold the last one's
        ReflectionHelpers.setStaticField(SQLHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocationReceiver.class, "lastSpeed", 0f);   // a fresh process
        // Default battery state for every test. A test wanting another level posts again, and the
        // later sticky broadcast replaces this one.
        battery(37);
        // Granted before any screen is built, so launch() can expect the splash screen to start
        // the service and main screen without a permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Weekday index that matches the app's saved_dayweek. DAY_OF_WEEK runs from Sunday 1 to
     * Saturday 7, so Monday 2 gives 0 and Saturday 7 gives 5. Sunday 1 gives -1, which is mapped
     * to 6.
     */
    private static int today() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
        return day < 0 ? 6 : day;
    }

    /** The battery's sticky broadcast, which a device always holds: level of 50. */
    private void battery(int level) {
        // The scale is 50, so the footer percentage is level / 50 × 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 50));
    }

    /** Launcher -> splash -> the service and the main screen it starts, as the user opens the app. */
    private void launch() {
        // The three-second idle lets the splash screen's delayed step run. By then it has recorded
        // the start of MyLocationService and MainActivity, and both are built here by hand because
        // Robolectric does not run them.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent service = shadowOf(splash).getNextStartedService();
        assertEquals(MyLocationService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1. Creating and starting the service
        // gives the fixes from drive() a running service to reach.
        Robolectric.buildService(MyLocationService.class, service).create().startCommand(0, 1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
    }

    /** One GPS fix, `km` north of the last one, at the given speed in m/s. */
    private void drive(double km, float speed) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);     // the service asks for a fix a second
        // One degree of latitude is taken as 111.2 km, so drive(1, …) moves 1/111.2° north.
        // Longitude stays at 37°, so the distance between fixes runs purely north.
        lat += km / 111.2;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(37.0);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Stamped after the one-second idle, so successive fixes are one second apart on the
        // Robolectric clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the fix to listeners registered with the LocationManager, and the
        // final idle runs any work they post to the main thread.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fragments are looked up by the tags "header" and "footer". f is null if launch() was not
     * called or the tag is wrong, and then getView throws a NullPointerException.
     */
    private View bar(String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f.getView();
    }

    private String text(String tag, int id) {
        return ((TextView) bar(tag).findViewById(id)).getText().toString();
    }

    /**
     * Reads one weekday's slot of statistics_mileage, in the app's current unit. The miles test
     * reads 1.0 after 1.609 km.
     */
    private float mileage(int day) {
        return sql.getStatisticsValueForDay("statistics_mileage", day, app);
    }

    /**
     * Mimics one SPEED result from the OBD service, with the raw value, unit and formatted text as
     * extras. It is sent as a global broadcast and handled once the looper idles.
     */
    private void obdSpeed(String kmh) {
        app.sendBroadcast(new Intent(ObdGatewayService.SERVICE_JOB_RESULT).putExtra("cmdId", "SPEED")
                .putExtra("cmdResult", kmh).putExtra("cmdResultUnit", "km/h")
                .putExtra("cmdFormattedResult", kmh + "km/h").putExtra("fcrMethod", 0));
        ShadowLooper.idleMainLooper();
    }

    // fixes from LocationManager reach the bars of the main screen and the day's mileage.
    @Test
    public void gpsDriveReachesMainScreenAndDayMileage() {
        // Saved before launch(), so the screens take GPS as the speed source from the start.
        sql.saveSetting("speed_source", "gps", app);
        launch();
        // 25 m/s × 3.6 = 90 km/h. The 0 km fix only sets a starting point, so mileage is 1 + 1.5 =
        // 2.5 km.
        drive(0, 25);
        drive(1, 25);
        drive(1.5, 25);
        assertEquals("90 km/h", text("header", R.id.tvSpeed));
        assertEquals(2.5, mileage(today()), 0.02);
        assertEquals("2.5", text("footer", R.id.tvRange));
        assertEquals("km", text("footer", R.id.tvMetrics));
    }

    // clock and date follow a time-zone change; OBD speed shows by the default source.
    @Test
    public void headerClockFollowsTimeChangeAndShowsObdSpeed() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The zone is pinned to GMT before launch, so the later switch to GMT+05:30 changes
            // the hour and minute.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:00"));
            launch();
            assertEquals("OBD", text("header", R.id.tvSpeedSourceTop));
            // With no source saved, OBD is the source, and speed reads "--" until a first OBD
            // reading arrives.
            assertEquals("--", text("header", R.id.tvSpeed));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String before = hm.format(new java.util.Date());
            // The broadcast makes the header redraw. The shown time is compared with the minute
            // both before and after it, because the minute may roll over in between.
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            ShadowLooper.idleMainLooper();
            String after = hm.format(new java.util.Date());
            String shown = text("header", R.id.tvTime);
            assertTrue(shown, shown.equals(before) || shown.equals(after));
            assertEquals(new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(new java.util.Date()),
                    text("header", R.id.tvDate));
            obdSpeed("72");
            assertEquals("72 km/h", text("header", R.id.tvSpeed));
        } finally {
            // The default time zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    // battery, weather icon and its tap, speed-limit sign, range, oil reminder and its tap.
    @Test
    public void footerShowsBatteryWeatherLimitRangeAndOilReminder() throws Exception {
        // Level 41 on the scale of 50 gives the 82% checked below.
        battery(41);
        // A reminder threshold of 5000 with 4999.5 already counted. The reminder is hidden at the
        // first fix and shown once mileage reaches 5001.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putFloat("range_oil", 5000).putFloat("mileage_value", 4999.5f).commit();
        launch();
        View footer = bar("footer");
        assertEquals("82%", text("footer", R.id.tvBatteryLevel));

        footer.findViewById(R.id.ivWeather).performClick();   // no forecast yet: nothing opens
        assertNull(shadowOf(main).getNextStartedActivity());
        FooterBarFragment f = (FooterBarFragment) main.getSupportFragmentManager().findFragmentByTag("footer");
        // The forecast is handed to the fragment directly, with no network request.
        f.gotWeatherInfo(forecast());
        ImageView weather = footer.findViewById(R.id.ivWeather);
        assertEquals(R.drawable.ic_day_clear, shadowOf(weather.getDrawable()).getCreatedFromResId());
        assertEquals("Moscow", text("footer", R.id.tvCity));
        weather.performClick();
        Intent w = shadowOf(main).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), w.getComponent().getClassName());
        assertEquals("Moscow", w.getStringExtra("EXTRA_CITY"));
        assertEquals(2, ((Object[]) w.getSerializableExtra("EXTRA_FORECAST_HI_LOW")).length); // today and tomorrow

        ImageView limit = footer.findViewById(R.id.ivLimit);
        ImageView oil = footer.findViewById(R.id.ivCheckEngine);
        drive(0, 20);                   // 72 km/h
        assertEquals(View.VISIBLE, limit.getVisibility());
        // At 72 km/h the footer shows the 60 sign, and at 36 km/h it hides the sign.
        assertEquals(R.drawable.ic_limit_60, shadowOf(limit.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, oil.getVisibility());
        drive(1, 10);                   // 36 km/h, 1 km driven: 5000.5 of 5000
        assertEquals(View.GONE, limit.getVisibility());
        assertEquals("1.0", text("footer", R.id.tvRange));
        drive(0.5, 10);
        assertEquals(View.VISIBLE, oil.getVisibility());
        // 4999.5 + 1 + 0.5 = 5001, so every counted fix also advances mileage_value.
        assertEquals(5001.0f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("mileage_value", 0), 0.02f);
        oil.performClick();
        Intent s = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), s.getComponent().getClassName());
        assertTrue(s.getBooleanExtra("oil_reminder", false));
        // No assertion follows: the test passes as long as the late call after teardown throws
        // nothing.
        mainController.pause().stop().destroy();
        f.gotWeatherInfo(forecast());   // a forecast that comes after the screen is gone: dropped
    }

    // Rollover: the first fix of a new weekday zeroes that day's slots once; fixes then sum up.
    @Test
    public void weekRolloverZeroesTheNewDayOnceThenMileageSums() {
        // other is tomorrow's index, so Sunday 6 wraps to Monday 0.
        int day = today(), other = (day + 1) % 7;
        // Saving another day as the last one seen makes the first fix fall on a new weekday.
        // Today's slots, filled with 40 below, are then expected to be zeroed.
        sql.saveSetting("saved_dayweek", other, app);
        for (String table : new String[]{"statistics_mileage", "statistics_time", "statistics_speed",
                "statistics_oil", "statistics_speed_obd", "statistics_runtime_obd"})
            sql.saveStatisticsValueForDay(table, day, 40, app);
        sql.saveStatisticsValueForDay("statistics_mileage", other, 12, app);
        // No screen is built here, so the fixes reach only the created service.
        Robolectric.buildService(MyLocationService.class).create();
        // Speed is 0 at each fix, yet mileage counts the 1 + 0.5 = 1.5 km moved. Distance
        // therefore comes from positions, not from speed.
        drive(0, 0);
        drive(1, 0);
        drive(0.5, 0);
        assertEquals(day, sql.getSetting("saved_dayweek", -1, app));
        assertEquals(1.5, mileage(day), 0.02);
        // Tomorrow's 12 is untouched: only the new day is zeroed.
        assertEquals(12, mileage(other), 0);
        for (String table : new String[]{"statistics_time", "statistics_speed", "statistics_oil",
                "statistics_speed_obd", "statistics_runtime_obd"})
            assertEquals(table, 0, sql.getStatisticsValueForDay(table, day, app), 0);
    }

    // GPS statistics: a stop adds the trip time and stores mileage per hour; bad fixes are dropped, adding no mileage.
    @Test
    public void stopStoresGpsTimeAndAverageSpeedAndBadFixesAreDropped() {
        int day = today();
        sql.saveSetting("saved_dayweek", day, app);
        sql.saveSetting("speed_source", "gps", app);
        // 1,800,000 ms is half an hour already spent today, and 29 km is already driven. One more
        // km makes 30 km in about 0.5 h.
        sql.saveStatisticsValueForDay("statistics_time", day, 1_800_000, app);   // half an hour
        sql.saveStatisticsValueForDay("statistics_mileage", day, 29, app);
        launch();
        drive(0, 25);       // starts
        drive(1, 0);        // stops after 1 km: 30 km in about half an hour
        float time = sql.getStatisticsValueForDay("statistics_time", day, app);
        // The trip lasts about a second of looper time, so the total stays below 1,860,000 ms, one
        // minute over.
        assertTrue(String.valueOf(time), time >= 1_800_000 && time < 1_860_000);
        // Average = 30 km / 0.5 h = 60, accepted within 2.
        assertEquals(60, sql.getStatisticsValueForDay("statistics_speed", day, app), 2);
        assertEquals("0 km/h", text("header", R.id.tvSpeed));
        drive(0.1, 60);     // 216 km/h
        // 60 m/s is too fast, and the shown speed keeps its 0.
        assertEquals("0 km/h", text("header", R.id.tvSpeed));
        lat += 0.001;
        // Built by hand to give an accuracy of 150 m. Its latitude moves 0.001°, about 0.111 km.
        Location vague = new Location(LocationManager.GPS_PROVIDER);
        vague.setLatitude(lat);
        vague.setSpeed(25);
        vague.setAccuracy(150);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Stamped after the one-second idle, like the fixes from drive().
        vague.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        float before = mileage(day);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(vague);
        ShadowLooper.idleMainLooper();
        assertEquals("0 km/h", text("header", R.id.tvSpeed));
        assertEquals(before, mileage(day), 0);   // nor adds distance
        drive(1, 0);        // 1.11 km north of the last fix that counted
        // 1.11 ≈ 0.111 km of the vague fix's step plus 1 km. The expected distance is therefore
        // measured from the 216 km/h fix's position, not from the stop before it.
        assertEquals(before + 1.11, mileage(day), 0.02);
    }

    // Units: miles mode converts GPS and OBD speed, the day's mileage and the labels; the source
    // setting picks which speed the header shows.
    @Test
    public void milesModeAndSpeedSource() {
        // Set before launch(), so every screen starts in miles.
        TheApp.km = false;
        launch();
        obdSpeed("72");
        // 72 km/h ÷ 1.609 ≈ 44.7, shown as 44 mph.
        assertEquals("44 mph", text("header", R.id.tvSpeed));
        drive(0, 25);
        // 1.609 km is one mile, so the day's mileage reads 1.0 in miles.
        drive(1.609, 25);
        assertEquals("44 mph", text("header", R.id.tvSpeed));      // source is OBD
        assertEquals(1.0, mileage(today()), 0.01);
        assertEquals("1.0", text("footer", R.id.tvRange));
        assertEquals("mi", text("footer", R.id.tvMetrics));
        sql.saveSetting("speed_source", "gps", app);
        // Pausing and resuming makes the header take the newly saved source, as the "GPS" label
        // then shows.
        mainController.pause().resume();
        assertEquals("GPS", text("header", R.id.tvSpeedSourceTop));
        drive(1, 25);
        // 25 m/s = 90 km/h ≈ 55.9 mph, shown as 55.
        assertEquals("55 mph", text("header", R.id.tvSpeed));
        obdSpeed("72");
        // With GPS as the source, a later OBD reading no longer changes the header.
        assertEquals("55 mph", text("header", R.id.tvSpeed));
    }

    /** A forecast as the app's parser makes it from the forecast API's JSON (two steps today, one tomorrow, whatever the hour). */
    private OpenWeatherMap.WeatherInfo forecast() throws Exception {
        // dt is in seconds. The first two entries share the current time and the third is 86,400 s
        // (one day) later, so there is always a today and a tomorrow.
        long dt = System.currentTimeMillis() / 1000;
        StringBuilder json = new StringBuilder("{\"list\":[");
        for (int i = 0; i < 3; i++)
            json.append(i > 0 ? "," : "").append("{\"dt\":").append(dt + (i == 2 ? 86400 : 0))
                    .append(",\"main\":{\"temp\":290.15,\"temp_min\":288,\"temp_max\":292,\"humidity\":50,\"pressure\":1012},")
                    .append("\"wind\":{\"speed\":3,\"deg\":90},\"weather\":[{\"id\":800,\"icon\":\"01d\"}]}");
        json.append("]}");
        // Reflection reaches the declared constructor whatever its access. Its first argument is
        // the shared weather instance from getInstance().
        java.lang.reflect.Constructor<OpenWeatherMap.WeatherInfo> c = OpenWeatherMap.WeatherInfo.class
                .getDeclaredConstructor(OpenWeatherMap.class, String.class, String.class, com.google.gson.JsonObject.class);
        c.setAccessible(true);
        return c.newInstance(OpenWeatherMap.getInstance(), "Moscow", "Russia",
                JsonParser.parseString(json.toString()).getAsJsonObject());
    }

    // an ActivityRecognitionResult handed to MapKit's ActivityService goes out locally.
    @Test
    public void activityServiceBroadcastsRecognitionLocally() throws Exception {
        // Collects every intent the local broadcast manager delivers for the service's action.
        final java.util.List<Intent> got = new java.util.ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(ActivityService.BROADCAST_ACTION));
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        // hasResult looks for this extra key, as the next line checks, so the service sees a real
        // result.
        Intent work = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        assertTrue(ActivityRecognitionResult.hasResult(work));
        ActivityService service = Robolectric.buildService(ActivityService.class).create().get();
        // onHandleWork is called through reflection with setAccessible, on the test thread, so no
        // work queue is involved.
        Method onHandleWork = ActivityService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
        onHandleWork.invoke(service, new Intent());     // no result: nothing is sent
        // LocalBroadcastManager delivers on the main looper, so the receiver runs only after this
        // idle.
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        ActivityRecognitionResult sent = got.get(0).getParcelableExtra(ActivityService.ACTIVITY_EXTRA);
        assertEquals(DetectedActivity.IN_VEHICLE, sent.getMostProbableActivity().getType());
        assertEquals(90, sent.getMostProbableActivity().getConfidence());
    }
}
