/*
 * Tests the drive screen against an emulated ELM327 car whose values setUp writes to a temporary
 * file: rpm 4750, speed 80, coolant 91, load 50, fuel level 40. OBD values reach the screen after
 * Utils.startOBD; GPS fixes arrive as the same LOCATION_CHANGED broadcast MyLocationService sends,
 * with provider, location and distance extras. Parameter tiles are chosen through
 * CommandSelectActivity, whose result pick() hands back to the drive screen by hand. TheApp.km is
 * static, so setUp sets it to kilometres for every test and only obdSpeedInMilesMode switches it
 * off.
 */
package ru.zenmerel.dacarpro;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.android.gms.maps.GoogleMap;
import com.robinhood.ticker.TickerView;
import com.google.android.gms.maps.MapView;
import com.yandex.mapkit.map.MapType;
import com.yandex.mapkit.traffic.TrafficLayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import ru.zenmerel.dacarpro.activities.CommandSelectActivity;
import ru.zenmerel.dacarpro.activities.DriveActivity;
import ru.zenmerel.dacarpro.data.SQLHelper;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import stubs.Elm327Server;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drive screen with the ELM327 stand-in and location fixes. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest extends ObdHost {
    @Before
    public void setUp() throws Exception {
        // Clears the static mInstance left in SQLHelper by an earlier test.
        ReflectionHelpers.setStaticField(SQLHelper.class, "mInstance", null);
        // Static flag; obdSpeedInMilesMode sets it false, so it must be reset before each test.
        TheApp.km = true;
        File f = File.createTempFile("car", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), "rpm=4750\nspeed=80\ncoolant=91\nload=50\nfuellevel=40\nmaf=10\nfuelrate=3\n".getBytes());
        // Port 0 is passed and the real port is read back with getPort for the Wi-Fi setting.
        car = Elm327Server.start(f.getPath(), 0);
        wifi(car.getPort());
    }

    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // Speed and tile values are TickerViews; labels such as units are plain TextViews.
        return v instanceof TickerView ? ((TickerView) v).getText() : ((TextView) v).getText().toString();
    }

    static void fix(Activity a, double lat, double lon, float speed) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        a.sendBroadcast(new Intent("ru.zenmerel.cardashboard.services.LOCATION_CHANGED")
                .putExtra("provider", "gps").putExtra("location", l).putExtra("distance", 0f));
        // Runs the receiver on the main looper so the screen has updated when fix returns.
        shadowOf(a.getMainLooper()).idle();
    }

    /** A finger's tap on the item at pos of a list. */
    static void tap(RecyclerView rv, int pos) {
        View c = rv.getLayoutManager().findViewByPosition(pos);
        // Aims at the centre of the item's view.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 40 ms at the same point, so the list sees a short tap,
        // not a drag.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The tile texts: name=value, or "+" for the add slot. */
    static String tiles(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        // Only children currently laid out are read, so a tile scrolled away is missing from the
        // string.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            TextView n = c.findViewById(R.id.tvDriveParamName);
            // A child with no name view is the add slot and shows as "+".
            s.append(n == null ? "+" : n.getText() + "=" + ((TickerView) c.findViewById(R.id.tvDriveParamValue)).getText()).append(';');
        }
        return s.toString();
    }

    GoogleMap gmap(Activity a) {
        // A one-element array holds the map because the lambda cannot assign a local variable.
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) a.findViewById(R.id.gmapview)).getMapAsync(g -> m[0] = g);
        // The map callback runs on the main looper; without this idle m[0] would still be null.
        shadowOf(a.getMainLooper()).idle();
        return m[0];
    }

    @Test
    public void mapFollowsFixesAndButtonsSwitchIt() {
        DriveActivity a = Robolectric.buildActivity(DriveActivity.class).create().start().get();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        a.findViewById(R.id.toggleTraficBtn).performClick();   // before the map is ready: nothing yet
        shadowOf(a.getMainLooper()).idle();
        GoogleMap g = gmap(a);
        assertFalse(g.isMyLocationEnabled());   // location not allowed to the app
        fix(a, 55.75, 37.61, 10);
        // The camera moves to the fix's latitude; 1e-9 allows for double rounding.
        assertEquals(55.75, g.getCameraPosition().target.latitude, 1e-9);
        a.findViewById(R.id.toggleTraficBtn).performClick();
        a.findViewById(R.id.toggleLayerBtn).performClick();
        assertTrue(g.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, g.getMapType());

        // Map type "1" makes the next drive screen use the Yandex map view, which the rest of the
        // test reads.
        prefs.edit().putString("pref_map_type", "1").commit();
        DriveActivity y = Robolectric.buildActivity(DriveActivity.class).setup().get();
        com.yandex.mapkit.map.Map ym = ((com.yandex.mapkit.mapview.MapView) y.findViewById(R.id.ymapview)).getMap();
        fix(y, 59.93, 30.31, 10);
        assertEquals(59.93, ym.getCameraPosition().getTarget().getLatitude(), 1e-9);
        y.findViewById(R.id.toggleTraficBtn).performClick();
        y.findViewById(R.id.toggleLayerBtn).performClick();
        // The traffic layer is a private field, read by reflection.
        assertTrue(((TrafficLayer) ReflectionHelpers.getField(y, "trafficLayer")).isTrafficVisible());
        assertEquals(MapType.SATELLITE, ym.getMapType());
    }

    @Test
    public void speedFromObdOrGpsAndRpmNeedle() throws Exception {
        DriveActivity a = Robolectric.buildActivity(DriveActivity.class).setup().get();
        Utils.startOBD(ctx);
        // Waits for the OBD speed of 80 from the car file; units are km/h since TheApp.km is true.
        pump(() -> text(a, R.id.tvSpeedTop).equals("80"));
        assertEquals("km/h", text(a, R.id.tvUnits));
        assertEquals("OBD", text(a, R.id.tvSpeedSource));
        // Lets a second of main-looper tasks run before the needle's rotation is read.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, a.findViewById(R.id.rpmArrow).getRotation(), 0.5f); // 4750 of 9500 rpm: upright
        // Tapping the speed switches its source to GPS; with no fix yet it shows "--".
        a.findViewById(R.id.tvSpeedTop).performClick();
        assertEquals("GPS", text(a, R.id.tvSpeedSource));
        assertEquals("--", text(a, R.id.tvSpeedTop));
        fix(a, 55.0, 37.0, 10);
        // Worked case: the fix speed is 10 m/s, and 10 × 3.6 = 36 km/h.
        assertEquals("36", text(a, R.id.tvSpeedTop));
    }

    @Test
    public void tilesShowLiveValuesAndAPickReplacesOrAdds() throws Exception {
        ActivityController<DriveActivity> c = Robolectric.buildActivity(DriveActivity.class).setup();
        DriveActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.rvParameters);
        Utils.startOBD(ctx);
        // Three tiles and the add slot; load 50 appears as 49.8%, as a one-byte percentage cannot
        // hold 50 exactly.
        pump(() -> tiles(rv).equals("Engine load=49.8%;Coolant temperature=91°C;Engine RPM=4750rpm;+;"));
        car.set("coolant", "95"); // polled while shown
        pump(() -> tiles(rv).contains("=95°C"));
        // Pause and resume before picking, so the pick is made on a refreshed screen.
        c.pause().resume(); // the screen refreshed
        shadowOf(a.getMainLooper()).idle();
        // Position 3 is the "+" slot, so the pick adds a tile at the end.
        pick(a, 3, AvailableCommandNames.FUEL_LEVEL);
        pump(() -> tiles(rv).endsWith("Fuel level=40%;"));
        c.pause().stop().destroy();
        DriveActivity b = Robolectric.buildActivity(DriveActivity.class).setup().get(); // kept after a restart
        RecyclerView rv2 = b.findViewById(R.id.rvParameters);
        // Position 0 holds Engine load, so this pick replaces it.
        pick(b, 0, AvailableCommandNames.AIR_INTAKE_TEMP); // the car has no intake sensor
        pump(() -> tiles(rv2).startsWith("Intake air temperature=NO DATA;Coolant")); // the ELM327 answers NO DATA
        // The tile added before the restart is still last.
        assertTrue(tiles(rv2).endsWith("Fuel level=40%;"));
    }

    /** Taps tile pos, and in the chooser it opens (once) the parameter p. */
    void pick(DriveActivity a, int pos, AvailableCommandNames p) {
        tap(a.findViewById(R.id.rvParameters), pos);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(CommandSelectActivity.class.getName(), pick.getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity()); // one tap, one chooser
        CommandSelectActivity s = Robolectric.buildActivity(CommandSelectActivity.class, pick).setup().get();
        RecyclerView list = s.findViewById(R.id.rvCommands);
        // Relies on the chooser listing commands in enum order; scrolling makes the row exist so
        // findViewByPosition does not return null.
        list.scrollToPosition(p.ordinal());
        shadowOf(s.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(p.ordinal()).findViewById(R.id.tvCmdName).performClick();
        // The chooser finishes itself on a pick.
        assertTrue(s.isFinishing());
        // Hands the chooser's result back to the drive screen as the platform would, then idles so
        // the tiles update.
        shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        shadowOf(a.getMainLooper()).idle();
    }

    @Test
    public void obdSpeedInMilesMode() throws Exception {
        TheApp.km = false;
        DriveActivity a = Robolectric.buildActivity(DriveActivity.class).setup().get();
        Utils.startOBD(ctx);
        // Before the first OBD speed the top shows "--"; any other value means a reading has
        // arrived.
        pump(() -> !text(a, R.id.tvSpeedTop).equals("--"));
        // 80 km/h is about 49.7 mph, and the test expects 49.
        assertEquals("49 mph", text(a, R.id.tvSpeedTop) + " " + text(a, R.id.tvUnits)); // 80 km/h
        a.findViewById(R.id.tvSpeedTop).performClick();
        fix(a, 55.0, 37.0, 10);
        // Worked case: 10 m/s is about 22.4 mph, shown as 22.
        assertEquals("22 mph", text(a, R.id.tvSpeedTop) + " " + text(a, R.id.tvUnits));
    }

    @Test
    public void infoButtonHidesAndShowsThePanel() {
        DriveActivity a = Robolectric.buildActivity(DriveActivity.class).setup().get();
        View info = a.findViewById(R.id.driveInfo), speed = a.findViewById(R.id.tvSpeedTop);
        // One tap hides both the info panel and the speed; a second tap shows them again.
        a.findViewById(R.id.toggleInfoBtn).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.GONE, speed.getVisibility());
        a.findViewById(R.id.toggleInfoBtn).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(View.VISIBLE, speed.getVisibility());
    }
}
