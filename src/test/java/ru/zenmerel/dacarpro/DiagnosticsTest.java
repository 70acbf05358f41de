/*
 * Tests the diagnostics screens against an emulated ELM327 car that setUp starts from
 * car-state.txt, whose stored codes are P0301 and P0420. A test that needs the adapter first calls
 * connected(), which points the Wi-Fi setting at the car's port and restarts the gateway service;
 * the newer screens are then built with Robolectric and read through text() and ticker(). Tests
 * change what the car reports with car.set, either before connecting or before pressing a read
 * button. Default locale is captured per instance and put back after each test, since some tests
 * switch it to Russian.
 */
package ru.zenmerel.dacarpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.robinhood.ticker.TickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import ru.zenmerel.dacarpro.activities.*;
import ru.zenmerel.dacarpro.data.SQLHelper;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import stubs.Elm327Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Diagnostics over the ELM327 stand-in, whose car has P0301 and P0420 stored. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends ObdHost {
    static final String P0301 = "P0301: Cylinder 1 Misfire Detected\n";
    static final String P0420 = "P0420: Catalyst System Efficiency Below Threshold (Bank 1)\n";
    /**
     * Captured when the test instance is built, before any test body changes the default, so
     * locale() can restore it.
     */
    final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Clears the static mInstance left in SQLHelper by an earlier test.
        ReflectionHelpers.setStaticField(SQLHelper.class, "mInstance", null);
        // Port 0 is passed and the real port is read back later with car.getPort().
        car = Elm327Server.start("stubs/car-state.txt", 0);
    }

    @After
    public void locale() {
        Locale.setDefault(locale);
    }

    /** The main screen has connected the adapter over Wi-Fi. */
    void connected() throws InterruptedException {
        // Points the Wi-Fi connection at the car's port before the restart, so the service
        // connects to it.
        wifi(car.getPort());
        send(ObdGatewayService.ACTION_RESTART);
        // svc is checked for null before get(), since the service may not have been bound yet when
        // pump first tests the condition.
        pump(() -> svc != null && svc.get().isRunning());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * TickerView.getText already returns a String, unlike TextView's CharSequence.
     */
    static String ticker(Activity a, int id) {
        return ((TickerView) a.findViewById(id)).getText();
    }

    /**
     * Order matters: the string in quickCheckFailsTheSystemsOfTheCodesRead lists results as
     * engine, transmission, fuel, electricity, other.
     */
    static final int[] SYSTEMS = {R.id.engineStatus, R.id.transmissionStatus, R.id.fuelStatus,
            R.id.electricityStatus, R.id.otherStatus};

    /** Opens the quick check and waits for its verdict (the 3 s delay, then the adapter's answers). */
    DiagnosticActivity quickCheck() throws InterruptedException {
        DiagnosticActivity a = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        // Right after setup, before the delay has passed, every system still shows READING.
        for (int id : SYSTEMS) assertEquals("READING", ticker(a, id));
        // Advances the main looper's clock by the 3 s delay so the check can start.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The first progress indicator turning INVISIBLE marks the verdict as shown.
        pump(() -> a.findViewById(R.id.progressIndicator1).getVisibility() == View.INVISIBLE);
        return a;
    }

    static int count(Activity a, String shown) {
        int n = 0;
        // Counts only exact matches, so "OK" and "Fail" counts add up to 5 only when no tile still
        // shows READING.
        for (int id : SYSTEMS) if (ticker(a, id).equals(shown)) n++;
        return n;
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // The screen is built from the very intent that was launched, so its extras arrive too.
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    @Test
    public void quickCheckMarksAFailAndLeadsToErrorsAndCarService() throws Exception {
        connected();
        DiagnosticActivity a = quickCheck();
        assertEquals(4, count(a, "OK"));
        assertEquals(1, count(a, "Fail"));
        assertEquals("Fail", ticker(a, R.id.engineStatus)); // P0301 misfire, P0420 catalyst

        a.findViewById(R.id.seeErrors).performClick();
        // Page 1 of the pager is the codes page.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());

        a.findViewById(R.id.tvCarService).performClick();
        // Under the default locale the car service button only raises a notice; after switching to
        // ru_RU the same click launches CarServiceActivity.
        assertEquals("Currently not available in your region!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        Locale.setDefault(new Locale("ru", "RU"));
        a.findViewById(R.id.tvCarService).performClick();
        assertEquals(CarServiceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickCheckFailsTheSystemsOfTheCodesRead() throws Exception {
        // Set before connecting, so the first read already sees the three codes.
        car.set("dtc", "P0171,U0100,P0730");  // fuel trim, lost engine module, gear ratio
        connected();
        DiagnosticActivity a = quickCheck();
        StringBuilder shown = new StringBuilder();
        for (int id : SYSTEMS) shown.append(ticker(a, id)).append(' ');
        // Worked case: P0730 fails transmission, P0171 fails fuel, U0100 fails electricity; engine
        // and other stay OK, giving "OK Fail Fail Fail OK".
        assertEquals("OK Fail Fail Fail OK ", shown.toString());
    }

    @Test
    public void codesPageListsReadsAgainAndClears() throws Exception {
        connected();
        // No quickCheck here: the codes page fills by itself once the screen is up.
        DiagnosticActivity a = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        pump(() -> text(a, R.id.errorsText).equals(P0301 + P0420));
        // errorCodes shows only the first code read.
        assertEquals("P0301", text(a, R.id.errorCodes));

        car.set("dtc", "P0420,P0301");  // read again: the new answer replaces the list
        a.findViewById(R.id.readErrors).performClick();
        pump(() -> text(a, R.id.errorsText).equals(P0420 + P0301));

        // Reset is awaited by its toast before reading again; otherwise the read could run before
        // the codes are gone.
        a.findViewById(R.id.resetErrors).performClick();
        pump(() -> "Codes cleared".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.readErrors).performClick();
        pump(() -> text(a, R.id.errorsText).equals("NO PENDING DTCs"));
        // With no codes, errorCodes is empty rather than showing a placeholder.
        assertEquals("", text(a, R.id.errorCodes));
    }

    @Test
    public void instructionsAndLockedFeatureOpenFromTheirButtons() throws Exception {
        // The older hub is opened without connecting, since these buttons only launch screens.
        DiagnosticActivityObsolete hub = Robolectric.buildActivity(DiagnosticActivityObsolete.class).setup().get();
        hub.findViewById(R.id.btnHelp).performClick();
        DiagInstructionsActivity help = open(hub, DiagInstructionsActivity.class);
        assertTrue(shown(help).startsWith("How to diagnose your car"));

        // the billing stand-in owns nothing: the measurements are locked
        hub.findViewById(R.id.btnMeasures).performClick();
        MeasuresSelectActivity measures = open(hub, MeasuresSelectActivity.class);
        measures.findViewById(R.id.tvTables).performClick();
        DiagHelpActivity locked = open(measures, DiagHelpActivity.class);
        assertTrue(shown(locked).startsWith("This feature is locked"));
        // The performance entry is locked too and opens the same help screen.
        measures.findViewById(R.id.tvPerfomance).performClick();
        open(measures, DiagHelpActivity.class);
    }

    /** All text the screen shows, in order. */
    static String shown(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Starts at the content root, so only the screen's own layout is read, not the window
        // decor.
        collect(a.findViewById(android.R.id.content), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        // Buttons are TextViews, so their labels are collected as well.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        // Children are visited depth-first in index order, which gives the order the test compares
        // against.
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void olderScreensConnectOverWifiShowMilCodesDistanceAndClear() throws Exception {
        // Distance travelled with the MIL on; it shows as "57km".
        car.set("distmil", "57");
        ActivityController<DiagnosticActivityObsolete> c = Robolectric.buildActivity(DiagnosticActivityObsolete.class).setup();
        DiagnosticActivityObsolete hub = c.get();
        hub.findViewById(R.id.btnConnect).performClick();
        // The Wi-Fi choice in the connect dialog is stored in connection_type_selector, checked
        // next.
        ShadowDialog.getLatestDialog().findViewById(R.id.wifiButton).performClick();
        assertEquals("WiFi", prefs.getString("connection_type_selector", ""));
        // The hub is paused while the settings screen covers it and resumed after, as on a device;
        // the connection toast is only awaited after the resume.
        c.pause();
        SettingsActivity settings = open(hub, SettingsActivity.class);
        SettingsTest.click(settings, "ip_addr");
        ((EditTextPreference) settings.findPreference("ip_addr")).getEditText().setText("localhost");
        SettingsTest.button(Dialog.BUTTON_POSITIVE);
        SettingsTest.click(settings, "port");
        ((EditTextPreference) settings.findPreference("port")).getEditText().setText("" + car.getPort());
        SettingsTest.button(Dialog.BUTTON_POSITIVE);
        settings.finish();
        c.resume();
        pump(() -> "Connection established".equals(ShadowToast.getTextOfLatestToast()));

        hub.findViewById(R.id.btnDiagnostic).performClick();
        DiagSelectActivity select = open(hub, DiagSelectActivity.class);
        select.findViewById(R.id.tvDtc).performClick();
        DiagStatusActivity status = open(select, DiagStatusActivity.class);
        // The three fields fill separately, so all are waited for before any is asserted.
        pump(() -> text(status, R.id.tvPendingDTC).equals(P0301 + P0420) && !text(status, R.id.tvMilesOn).isEmpty()
                && !text(status, R.id.tvDTCCount).isEmpty());
        assertEquals("MIL is ON", text(status, R.id.tvMilStatus));
        assertEquals("2 Trouble code(s)", text(status, R.id.tvDTCCount));
        assertEquals("57km", text(status, R.id.tvMilesOn));

        shadowOf(status).clickMenuItem(R.id.item_reset_codes);
        pump(() -> "Codes cleared".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(status).clickMenuItem(R.id.item_read_dtc);
        // After a clear, a read shows "NO DTC" and the MIL turns off.
        pump(() -> text(status, R.id.tvPendingDTC).equals("NO DTC\n") && text(status, R.id.tvMilStatus).equals("MIL is OFF"));
        assertEquals("0 Trouble code(s)", text(status, R.id.tvDTCCount));
        // One ECU address answers, so the ECU tools open EbuActivity directly.
        car.set("ecus", "7E8");
        hub.findViewById(R.id.btnEbu).performClick();   // ECU tools: the one control unit that answers opens
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        pump(() -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals(EbuActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noCodesAllSystemsOkAndACodeMissingFromTheDatabaseStillShows() throws Exception {
        car.set("dtc", "");
        connected();
        DiagnosticActivity a = quickCheck();
        assertEquals(5, count(a, "OK"));
        pump(() -> text(a, R.id.errorsText).equals("NO PENDING DTCs"));

        car.set("dtc", "P0301,P3999");
        a.findViewById(R.id.readErrors).performClick();
        pump(() -> text(a, R.id.errorsText).equals(P0301 + "P3999: UNKNOWN DTC\n"));
    }

    @Test
    public void tableShowsEveryParameterLive() throws Exception {
        connected();
        // The isPurchased extra unlocks the tables, unlike the locked path in
        // instructionsAndLockedFeatureOpenFromTheirButtons.
        MeasuresSelectActivity measures = Robolectric.buildActivity(MeasuresSelectActivity.class,
                new Intent(ctx, MeasuresSelectActivity.class).putExtra("isPurchased", true)).setup().get();
        measures.findViewById(R.id.tvTables).performClick();
        OBDTableActivity table = open(measures, OBDTableActivity.class);
        RecyclerView rv = table.findViewById(R.id.rvCommands);
        // Positions are rows of the command list: 1 ambient air, 2 coolant, 3 barometric pressure,
        // 7 rpm, 8 speed.
        pump(() -> cell(rv, 2).equals("88") && cell(rv, 7).equals("1726"));  // coolant, rpm
        assertEquals("-2", cell(rv, 1));      // ambient air
        assertEquals("100", cell(rv, 3));     // barometric pressure
        car.set("speed", "97");  // the service's poll keeps it live
        // The new speed reaches row 8 without another click, so the table keeps updating while
        // shown.
        pump(() -> cell(rv, 8).equals("97"));
    }

    static String cell(RecyclerView rv, int i) {
        // A fresh measure and a 1080 by 4000 layout on each call make the list bind rows that the
        // pump loop checks repeatedly.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        // A row that is not laid out gives "", which never equals an expected value, so pump keeps
        // trying.
        return h == null ? "" : ((TickerView) h.itemView.findViewById(R.id.tvCmdValue)).getText();
    }
}
