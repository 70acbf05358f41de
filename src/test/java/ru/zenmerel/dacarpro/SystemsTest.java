/*
 * Tests the Systems activity's four pages against a local ELM327 server that reads its sensor
 * values from a temporary file. Each test builds the activity, starts the OBD link, then waits
 * with see until a page's tiles, read back as name=value+unit text, match what is expected. The
 * first test changes pages by a fake swipe, the arrow buttons and back; the second adds and
 * replaces tiles through CommandSelectActivity with pick, then restarts the activity to check that
 * tiles are kept and capped at nine.
 */
package ru.zenmerel.dacarpro;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.robinhood.ticker.TickerView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;
import java.nio.file.Files;
import ru.zenmerel.dacarpro.activities.CommandSelectActivity;
import ru.zenmerel.dacarpro.activities.SystemsActivity;
import ru.zenmerel.dacarpro.data.SQLHelper;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import stubs.Elm327Server;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The four Systems pages with the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemsTest extends ObdHost {
    @Before
    public void setUp() throws Exception {
        // The static SQLHelper instance outlives a single test, so it is cleared here and gets
        // built again for this test's context.
        ReflectionHelpers.setStaticField(SQLHelper.class, "mInstance", null);
        // One key=value line per value the server answers with; the tests later change single keys
        // with car.set.
        File f = File.createTempFile("car", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), ("rpm=2000\nspeed=50\ncoolant=85\nload=30\nambient=12\nvoltage=13.9\nfuellevel=70\n"
                + "throttle=20\nvin=XTA21099012345678\ndistmil=5\nmaf=10\nfuelrate=3\n").getBytes());
        // The port the server actually listens on is read back with getPort and passed to wifi.
        car = Elm327Server.start(f.getPath(), 0);
        wifi(car.getPort());
    }

    static Fragment page(SystemsActivity a, int i) {
        // Reads the private mFragments array; i is the pager position, 0 to 3.
        return ((Fragment[]) ReflectionHelpers.getField(a, "mFragments"))[i];
    }

    /** What a page shows: name=value+unit per tile, "+" for the add slot. */
    static String tiles(SystemsActivity a, int i) {
        // getView is only non-null once the page's fragment has created its view.
        RecyclerView rv = page(a, i).getView().findViewById(R.id.rvCommands);
        StringBuilder s = new StringBuilder();
        // Only child views that are currently laid out are read, so the nine-tile check counts the
        // adapter instead.
        for (int k = 0; k < rv.getChildCount(); k++) {
            View c = rv.getChildAt(k);
            TextView n = c.findViewById(R.id.tvCmdName);
            // The add slot has no tvCmdName, so a null name marks it as "+"; a tile reads like
            // "Engine RPM=2000rpm;".
            s.append(n == null ? "+" : n.getText() + "=" + ((TickerView) c.findViewById(R.id.tvCmdValue)).getText()
                    + ((TextView) c.findViewById(R.id.tvCmdUnit)).getText()).append(';');
        }
        return s.toString();
    }

    /** Runs the link until page i shows want (or fails showing what it shows). */
    void see(SystemsActivity a, int i, String want) throws InterruptedException {
        try {
            // pump throws an AssertionError if the tiles never match.
            pump(() -> tiles(a, i).equals(want));
        } catch (AssertionError e) {
            // Asserting again with assertEquals makes the failure show the expected and actual
            // tile text.
            assertEquals(want, tiles(a, i));
        }
    }

    static void idle(SystemsActivity a) {
        // One second of main-looper time lets smooth page scrolls finish before the pager is
        // checked.
        shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // page scrolls end
    }

    /** Taps slot pos of page i (the pager on that page) and picks p in the chooser it opens once. */
    void pick(SystemsActivity a, int i, int pos, AvailableCommandNames p) {
        DriveTest.tap(page(a, i).getView().findViewById(R.id.rvCommands), pos);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(CommandSelectActivity.class.getName(), pick.getComponent().getClassName());
        // A tap must open exactly one chooser; a second started activity would show that the click
        // was handled twice.
        assertNull(shadowOf(a).getNextStartedActivity());
        CommandSelectActivity s = Robolectric.buildActivity(CommandSelectActivity.class, pick).setup().get();
        RecyclerView list = s.findViewById(R.id.rvCommands);
        // This relies on the chooser listing commands in enum order.
        list.scrollToPosition(p.ordinal());
        // Without this layout pass, findViewByPosition would return null for the row just scrolled
        // to.
        shadowOf(s.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(p.ordinal()).findViewById(R.id.tvCmdName).performClick();
        // The chooser was built separately, so its result is handed back to a by hand.
        shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle(a);
    }

    @Test
    public void pagesShowLiveTilesAndChangeBySwipeArrowsAndBack() throws Exception {
        // Font size "2" is what gives the 26dp value text checked below.
        prefs.edit().putString("pref_font_size", "2").commit();
        ActivityController<SystemsActivity> c = Robolectric.buildActivity(SystemsActivity.class).setup();
        SystemsActivity a = c.get();
        ViewPager pager = a.findViewById(R.id.pager);
        Utils.startOBD(ctx);
        see(a, 0, "Ambient air temperature=12°C;Control module voltage=13.9V;+;");
        // Load goes through one byte scaled by 255/100, so 30 comes back as 77/2.55 ≈ 30.2; fuel
        // level 70 gives 70.2 the same way.
        see(a, 1, "Engine RPM=2000rpm;Engine load=30.2%;Coolant temperature=85°C;+;");
        RecyclerView rv = page(a, 0).getView().findViewById(R.id.rvCommands);
        assertEquals(Utils.dpToPx(26), ((TickerView) rv.getChildAt(0).findViewById(R.id.tvCmdValue)).getTextSize(), 0.01);
        // Child 0 of the arrow bar is the previous button and child 2 is the next button.
        ViewGroup arrows = (ViewGroup) a.findViewById(R.id.adView).getParent();
        pager.beginFakeDrag(); // a swipe to the left (from page 0: the host draws nothing, so page scrolls stay put)
        // Seven drags of 10% of the width move the page 70% to the left, which is past half, so
        // the pager settles on page 1.
        for (int k = 0; k < 7; k++) {
            shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            pager.fakeDragBy(-pager.getWidth() * 0.1f);
        }
        pager.endFakeDrag();
        idle(a);
        assertEquals(1, pager.getCurrentItem());
        arrows.getChildAt(2).performClick(); // next
        idle(a);
        assertEquals(2, pager.getCurrentItem());
        see(a, 2, "Fuel level=70.2%;Throttle position=20%;+;");
        arrows.getChildAt(2).performClick();
        idle(a);
        see(a, 3, "VIN=XTA21099012345678;Distance with MIL on=5km;+;");
        arrows.getChildAt(0).performClick(); // previous
        idle(a);
        assertEquals(2, pager.getCurrentItem());
        // Back first steps the pager back a page: two presses go from page 2 to page 0, and only
        // the third press finishes the activity.
        a.onBackPressed();
        a.onBackPressed();
        idle(a);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aTileAddedOrReplacedIsPolledAndKeptUpToThePageMaximum() throws Exception { // slots, "+", polling
        ActivityController<SystemsActivity> c = Robolectric.buildActivity(SystemsActivity.class).setup();
        SystemsActivity a = c.get();
        Utils.startOBD(ctx);
        see(a, 0, "Ambient air temperature=12°C;Control module voltage=13.9V;+;");
        car.set("ambient", "15"); // every page is polled while shown, the general one too
        see(a, 0, "Ambient air temperature=15°C;Control module voltage=13.9V;+;");
        // Pausing and resuming refreshes the pages; pick then checks that a tap still opens only
        // one chooser.
        c.pause().resume(); // refreshed: still one chooser a tap
        idle(a);
        // Slot 2 of page 0 follows its two tiles, so it is the "+" slot.
        pick(a, 0, 2, AvailableCommandNames.SPEED); // "+"
        // Slot 0 of page 1 holds Engine RPM, which Throttle position replaces.
        pick(a, 1, 0, AvailableCommandNames.THROTTLE_POS); // replace
        car.set("speed", "77");
        see(a, 0, "Ambient air temperature=15°C;Control module voltage=13.9V;Vehicle speed=77km/h;+;");
        see(a, 1, "Throttle position=20%;Engine load=30.2%;Coolant temperature=85°C;+;");
        c.pause().stop().destroy();
        // Slots 0 to 2 are already used, so adding slots 3 to 8 brings page 0 to nine tiles.
        for (int k = 3; k < 9; k++) new SQLManager().addOdbButtonGeneral(k, AvailableCommandNames.SPEED.ordinal(), ctx);
        SystemsActivity b = Robolectric.buildActivity(SystemsActivity.class).setup().get(); // a restart
        idle(b);
        String kept = tiles(b, 0); // value and unit "--" until the next poll
        // Value and unit each show "--" until the next poll, which gives "----".
        assertTrue(kept, kept.startsWith("Ambient air temperature=----;Control module voltage=----;Vehicle speed=----;"));
        RecyclerView rv = page(b, 0).getView().findViewById(R.id.rvCommands);
        assertEquals(9, rv.getAdapter().getItemCount()); // nine tiles, the most the list holds: no "+"
        // The tile replaced on page 1 is still there after the restart.
        assertTrue(tiles(b, 1).startsWith("Throttle position="));
    }
}
