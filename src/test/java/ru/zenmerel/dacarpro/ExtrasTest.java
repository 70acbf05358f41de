package ru.zenmerel.dacarpro;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.hardware.*;
import android.location.*;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import com.google.android.gms.maps.GoogleMap;
import ru.zenmerel.dacarpro.activities.*;
import ru.zenmerel.dacarpro.classes.OpenWeatherMap;
import ru.zenmerel.dacarpro.data.SQLHelper;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.commands.*;
import ru.zenmerel.dacarpro.services.MyLocationService;
import stubs.Elm327Server;
import stubs.ForecastServer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Extras screen and the screens its tiles open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExtrasTest.Place.class)
public class ExtrasTest extends ObdHost {
    /** The device's geocoder: every instance finds the addresses set here. */
    @Implements(Geocoder.class)
    public static class Place {
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return found;
        }
    }

    private final TheApp app = (TheApp) TheApp.getContext();
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SQLHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(OpenWeatherMap.class, "mInstance", null);
        Place.found = Collections.emptyList();   // no place, no forecast request: only forecast() gives one
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static String text(Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids)
            b.append(b.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
        return b.toString();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    private ActivityController<?> last;

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = (T) (last = Robolectric.buildActivity(type, intent).setup()).get();
        idle(0);
        return a;
    }

    /** The Extras screen as the main screen's card opens it. */
    private Activity extras() {
        return open(ExtensionsNewActivity.class, new Intent(app, ExtensionsNewActivity.class));
    }

    /** Taps the tile on the Extras screen and opens the screen it asks for. */
    private <T extends Activity> T tile(int id, Class<T> type) {
        Activity extras = extras();
        extras.findViewById(id).performClick();
        return open(type, shadowOf(extras).getNextStartedActivity());
    }

    /** A GPS fix two seconds after the last one. */
    private void fix(double lat, float mps) {
        idle(2000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(35.9);
        l.setAltitude(100 + mps);
        l.setSpeed(mps);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle(0);
    }

    private static final String[] DAYS = {"2026-03-02;-4;2;80;1010;3;200;600;13;Snow;snow", "2026-03-03;-6;-1;70;1015;2;250;803;04;Clouds;clouds",
            "2026-03-04;1;9;60;1020;1;300;800;01;Clear;clear", "2026-03-05;3;7;90;1005;5;180;500;10;Rain;rain", "2026-03-06;0;4;85;1008;4;190;741;50;Fog;fog"};

    /** The forecast stand-in serving these days for Tver (which the geocoder finds); the setting points at it. */
    private ForecastServer forecast(String... days) throws Exception {
        File f = File.createTempFile("weather", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), ("place=Tver;RU;56.86;35.90\n" + String.join("\n", days)).getBytes());
        ForecastServer s = ForecastServer.start(f.getPath(), 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weather_url", "http://localhost:" + s.getPort() + "/data/2.5/forecast").commit();
        Place.found = Collections.singletonList(new Address(Locale.US));
        Place.found.get(0).setLocality("Tver");
        Place.found.get(0).setCountryName("Russia");
        return s;
    }

    /** Runs the main looper until the forecast, fetched on background threads, has come. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A job's result as the OBD service broadcasts it. */
    private void result(ObdCommand cmd, String value, String formatted) {
        app.sendBroadcast(new Intent(ObdGatewayService.SERVICE_JOB_RESULT).putExtra("cmdId", Utils.LookUpCommand(cmd.getName()))
                .putExtra("cmdResult", value).putExtra("cmdResultUnit", cmd.getResultUnit())
                .putExtra("cmdFormattedResult", formatted).putExtra("fcrMethod", 0));
        idle(0);
    }

    /** OBD speeds: pairs of milliseconds since the last reading, km/h. */
    private void speeds(int... msKmh) {
        for (int i = 0; i < msKmh.length; i += 2) {
            idle(msKmh[i]);
            result(new SpeedCommand(), "" + msKmh[i + 1], msKmh[i + 1] + "km/h");
        }
    }

    // Start, then OBD speed past 100, and from 80 past 120: the two times in seconds.
    @Test
    @Config(instrumentedPackages = "ru.zenmerel.dacarpro.activities")   // the screen's clock is the looper's
    public void performanceTimesFromObdSpeed() {
        PerfomanceActivity p = tile(R.id.btnMeasures, PerfomanceActivity.class);
        speeds(0, 0);
        p.findViewById(R.id.btnStart).performClick();
        speeds(3000, 50, 3000, 85, 2900, 104, 3000, 122);
        assertEquals("122km/h 8.9 5.9", text(p, R.id.tvCurrentSpeed, R.id.tv0100, R.id.tv80120));
    }

    // the GPS screen follows fixes, satellites and sensors; the map follows.
    @Test
    public void gpsScreenFollowsFixesAndSensors() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor[] compass = {ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)};
        float[][] east = {{0, 0, 9.81f}, {-22, 0, -40}};
        for (Sensor s : compass)
            sensors.addSensor(s);
        GPSActivity g = tile(R.id.btnGPS, GPSActivity.class);
        fix(55.75, 10);
        fix(55.759, 20);    // 1 km north
        fix(55.768, 15);
        assertEquals("54.0 72.0 2.0 115.0 55.77 35.9", text(g, R.id.tvVehSpeed, R.id.tvMaxSpeed, R.id.tvDistance,
                R.id.tvHeight, R.id.tvLat, R.id.tvLong));
        assertEquals(55.768, ((GoogleMap) ReflectionHelpers.getField(g, "map")).getCameraPosition().target.latitude, 1e-9);
        GnssStatus.Builder sats = new GnssStatus.Builder();
        for (int i = 1; i <= 5; i++)
            sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= 3, false, 0, false, 0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(sats.build());
        idle(0);
        for (int i = 0; i < 2; i++)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass[i], east[i]).build());
        // facing east; the labels are turned by 90 degrees (meant)
        assertEquals("3/5 S", text(g, R.id.tvSatellites, R.id.tvCompass));
        assertTrue(text(g, R.id.tvTimeGps).matches("..:..:.."));

        last.pause().stop().destroy();   // left: the clock, sensors, GPS and satellites let the screen go
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder().build());
        idle(2000);
        assertEquals("3/5", text(g, R.id.tvSatellites));
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals(Duration.ZERO, shadowOf(g.getMainLooper()).getNextScheduledTaskTime());
    }

    // the forecast for the place in the footer and, from the Extras tile, on the weather screen.
    @Test
    public void weatherInFooterAndWeatherScreen() throws Exception {
        try (ForecastServer s = forecast(DAYS)) {
            MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
            fix(56.9, 0);
            View footer = main.getSupportFragmentManager().findFragmentByTag("footer").getView();
            TextView city = footer.findViewById(R.id.tvCity), temp = footer.findViewById(R.id.tvTemp);
            await(() -> city.length() > 0);
            assertEquals("Tver -3 " + View.VISIBLE, city.getText() + " " + temp.getText() + " " + footer.findViewById(R.id.ivIce).getVisibility());
            main.findViewById(R.id.additional).performClick();
            Activity extras = open(ExtensionsNewActivity.class, shadowOf(main).getNextStartedActivity());
            fix(56.9, 0);
            await(() -> {
                extras.findViewById(R.id.btnWeather).performClick();
                return shadowOf(extras).peekNextStartedActivity() != null;
            });
            WeatherActivity w = open(WeatherActivity.class, shadowOf(extras).getNextStartedActivity());
            assertEquals("Tver, Russia -3°C -4°C 2°C -6°C -1°C 1°C 9°C 3°C 7°C", text(w, R.id.addressTv, R.id.temperatureTv,
                    R.id.low1, R.id.high1, R.id.low2, R.id.high2, R.id.low3, R.id.high3, R.id.low4, R.id.high4));
            int[] icons = {R.id.weatherImg, R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4};
            int[] images = {R.drawable.ic_snow, R.drawable.ic_snow, R.drawable.ic_day_cloudy, R.drawable.ic_day_clear, R.drawable.ic_rain};
            for (int i = 0; i < icons.length; i++)
                assertEquals(images[i], shadowOf(((ImageView) w.findViewById(icons[i])).getDrawable()).getCreatedFromResId());
        }
    }

    // the car service page in a Russian locale; elsewhere a notice.
    @Test
    public void carServicePageOnlyInRussian() {
        Activity extras = extras();
        Locale.setDefault(Locale.US);
        extras.findViewById(R.id.btnCarService).performClick();
        assertNull(shadowOf(extras).getNextStartedActivity());
        assertEquals("Currently not available in your region!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Locale.setDefault(new Locale("ru", "RU"));
        extras.findViewById(R.id.btnCarService).performClick();
        CarServiceActivity c = open(CarServiceActivity.class, shadowOf(extras).getNextStartedActivity());
        assertEquals("http://service.example", shadowOf((WebView) c.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Checks each cell shows an icon and a name; taps the named app. */
    private static void tap(AppsListActivity list, String name) {
        GridView grid = list.findViewById(R.id.gvApps);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.imgAppIcon)).getDrawable());
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvAppName)).getText().toString());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("org.a.maps", "org.a.radio")) && !names.contains("org.a.svc"));
        grid.performItemClick(null, names.indexOf(name), 0);
    }

    // the launchable apps; from the Extras tile a tap starts one, for a slot it returns it.
    @Test
    public void appsListStartsOrReturnsTheApp() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String pkg : new String[]{"org.a.maps", "org.a.radio", "org.a.svc"}) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
            if (!pkg.endsWith("svc"))   // a service app: no launcher entry
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), launcher);
        }
        AppsListActivity list = tile(R.id.btnApps, AppsListActivity.class);
        tap(list, "org.a.maps");
        assertEquals("org.a.maps.Main", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
        list = open(AppsListActivity.class, new Intent(app, AppsListActivity.class).putExtra("appIndex", 3));
        tap(list, "org.a.radio");
        assertNull(shadowOf(list).getNextStartedActivity());
        Intent r = shadowOf(list).getResultIntent();
        assertEquals("-1 org.a.radio 3", shadowOf(list).getResultCode() + " " + r.getStringExtra("packageName") + " " + r.getIntExtra("appIndex", 0));
        list = tile(R.id.btnApps, AppsListActivity.class);
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName("org.a.radio", "org.a.radio.Main"));   // no longer in the launcher
        tap(list, "org.a.radio");
        assertFalse(list.isFinishing());
    }

    // night mode shows the clock, the date and the GPS speed, following each.
    @Test
    public void nightModeFollowsClockAndGpsSpeed() {
        Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm"), date = new SimpleDateFormat("EEEE, dd MMMM yyyy");
        String before = time.format(new Date());   // the minute may turn meanwhile
        NightModeActivity n = tile(R.id.btnNightMode, NightModeActivity.class);
        assertEquals(date.format(new Date()) + " --", text(n, R.id.tvDate, R.id.tvSpeed));
        assertTrue(Arrays.asList(before, time.format(new Date())).contains(text(n, R.id.tvTime)));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        time.setTimeZone(TimeZone.getDefault());
        before = time.format(new Date());
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        fix(56.86, 25);
        assertTrue(Arrays.asList(before, time.format(new Date())).contains(text(n, R.id.tvTime)));
        assertEquals("90 km/h", text(n, R.id.tvSpeed, R.id.tvMetrics));
    }

    /** The ELM327 stand-in with this car, connected over Wi-Fi as the main screen starts it. */
    private void connect(String carState) throws Exception {
        File f = File.createTempFile("car", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), carState.getBytes());
        car = Elm327Server.start(f.getPath(), 0);
        wifi(car.getPort());
        Utils.startOBD(app);
        pump(() -> svc != null && polling());   // set up, polling
    }

    private boolean polling() {
        return ReflectionHelpers.getField(svc.get(), "isLoad");
    }

    // the terminal pauses polling, sends typed commands raw, shows replies, resumes polling when left.
    @Test
    public void terminalSendsRawAndShowsReplies() throws Exception {
        connect("coolant=91\nspeed=40\n");
        Activity extras = extras();
        extras.findViewById(R.id.btnTerminal).performClick();
        ActivityController<OBDTerminalActivity> c = Robolectric.buildActivity(OBDTerminalActivity.class, shadowOf(extras).getNextStartedActivity()).setup();
        OBDTerminalActivity t = c.get();
        pump(() -> !polling());
        for (String cmd : new String[]{"0105", "0142"}) {
            ((EditText) t.findViewById(R.id.edCmd)).setText(cmd);
            t.findViewById(R.id.btnSend).performClick();
        }
        pump(() -> text(t, R.id.tvLog).endsWith("NO DATA\n"));   // 0142: the car has no such value
        // the replies follow what the paused polling cycle still had in hand
        assertTrue(text(t, R.id.tvLog), text(t, R.id.tvLog).matches("(?s).*> 0105\n> 0142\n.*41 05 83\nNOT SUPPORTED\nNO DATA\n"));
        c.pause();
        pump(this::polling);
    }

    // ECU info opens identification (protocol and the adapter's answers) and the terminal.
    @Test
    public void ecuInfoIdentificationAndTerminal() throws Exception {
        connect("vin=XTA21140012345678\ncalid=ABC123\ncvn=0A0B0C0D\necuname=ECM-Lada\nobd=7\nspeed=0\n");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("obd_protocol_preference", "ISO_15765_4_CAN").commit();
        EbuActivity ebu = tile(R.id.btnEcuInfo, EbuActivity.class);
        ebu.findViewById(R.id.tvInfo).performClick();
        IdentificationActivity id = open(IdentificationActivity.class, shadowOf(ebu).getNextStartedActivity());
        int[] shown = {R.id.tvProtocol, R.id.tvVin, R.id.tvCalibId, R.id.tvCalibVer, R.id.tvDesign, R.id.tvEcuName};
        pump(() -> !text(id, shown).contains("  ") && !text(id, shown).endsWith(" "));
        assertEquals("ISO_15765_4_CAN XTA21140012345678 ABC123 0A0B0C0D EOBD and OBD-II ECM-Lada", text(id, shown));
        ebu.findViewById(R.id.tvTerminal).performClick();
        pump(() -> !polling());
        assertEquals(OBDTerminalActivity.class.getName(), shadowOf(ebu).getNextStartedActivity().getComponent().getClassName());
    }

    /** What the app's forecast query hands its listener for a fix at Tver. */
    private OpenWeatherMap.WeatherInfo weather() throws InterruptedException {
        final Object[] got = {this};
        new OpenWeatherMap().queryWeatherByGPS(app, w -> got[0] = w);
        fix(56.9, 0);
        await(() -> got[0] != this);
        return (OpenWeatherMap.WeatherInfo) got[0];
    }

    // Day summaries: the steps of each local day, low and high of all (the first too), the middle one's condition
    // and icon. No forecast without a place or a server.
    @Test
    public void forecastDaySummaries() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try (ForecastServer s = forecast("2026-03-02;10;20;50;1020;1;300;800;01;Clear;clear", "2026-03-03;-5;5;80;1010;3;200;600;13;Snow;snow", DAYS[2], DAYS[3], DAYS[4])) {
            OpenWeatherMap.WeatherInfo w = weather();
            assertEquals(11.46, w.getTemp(), 0.01);   // the first step's, 284.61 K
            String days = "";
            for (OpenWeatherMap.WeatherInfo d : w.getForecastInfoList())
                days += Math.round(d.getTempMin()) + "/" + Math.round(d.getTempMax()) + " " + d.getCondition() + " " + d.getIcon() + "; ";
            // a day here starts at 21:00 UTC: its first step is the evening before (15 after a day of 10 to 20)
            // the final day too: here only the last step, 21:00 UTC on the last server day
            assertEquals("10/20 800 01d; -5/15 600 13d; 0/9 800 01d; 3/7 500 10d; 0/5 741 50d; 2/2 741 50n; ", days);
        }
        assertNull(weather());   // the server is gone
        Place.found = Collections.emptyList();
        assertNull(weather());
    }

    // Timing: nothing before Start; 0-100 from Start, 80-120 from the first reading of 80+ after it; a new
    // Start measures anew.
    @Test
    @Config(instrumentedPackages = "ru.zenmerel.dacarpro.activities")
    public void performanceTimingRules() {
        PerfomanceActivity p = open(PerfomanceActivity.class, new Intent(app, PerfomanceActivity.class).putExtra("isPurchased", true));
        speeds(0, 130);
        assertEquals("-- --", text(p, R.id.tv0100, R.id.tv80120));
        p.findViewById(R.id.btnStart).performClick();
        speeds(9000, 0);
        p.findViewById(R.id.btnStart).performClick();   // a new Start measures from itself
        speeds(3000, 60, 3000, 101, 3000, 120);
        assertEquals("6.0 3.0", text(p, R.id.tv0100, R.id.tv80120));
    }
}
