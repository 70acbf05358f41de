/*
 * Drives the settings screen as a user would: each test opens SettingsActivity, or reaches it from
 * the main screen, taps preference rows and dialog rows or buttons through the static helpers,
 * then checks SharedPreferences, row summaries and the next started service or activity. Every tap
 * helper idles the main looper afterwards, so work the screen posts has run before any assertion.
 * setUp gives the shadow adapter one bonded device named OBDII at MAC, which the Bluetooth tests
 * pick as row 0. The Gallery provider serves one picture file for the background test, and fix()
 * sends the location broadcast the main screen's footer reacts to.
 */
package ru.zenmerel.dacarpro;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.robinhood.ticker.TickerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

import ru.zenmerel.dacarpro.activities.*;
import ru.zenmerel.dacarpro.libextension.obd.enums.ObdProtocols;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, as the user works it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The action the tests expect as the next started service after a change that affects the
     * link.
     */
    static final String RESTART = "ru.zenmerel.cardashboard.io.ACTION_RESTART";
    static final String MAC = "00:11:22:33:44:55";
    /**
     * Set afresh in setUp for every test; prefs is the default SharedPreferences file the
     * preference screens write to.
     */
    Application app;
    SharedPreferences prefs;
    BluetoothAdapter bt;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted up front, so the paired-device list can be read without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        bt = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter is what lets the Bluetooth list open;
        // bluetoothListsAndProtocolListSaveTheChoice turns it off to get the toast instead.
        shadowOf(bt).setEnabled(true);
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(dev).setName("OBDII");
        // Exactly one bonded device, so row 0 of any paired-device list is always OBDII.
        shadowOf(bt).setBondedDevices(Collections.singleton(dev));
        // the device's sticky battery broadcast, which the main screen's footer reads
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * preference list has rows.
     */
    static SettingsActivity open(Intent i) {  // as Android starts it
        return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
    }

    /**
     * Finds the row by identity, comparing each adapter item with the Preference object for the
     * key; a key not in the top-level list fails with an AssertionError naming the key.
     */
    static int pos(PreferenceActivity a, String key) {
        ListAdapter ad = a.getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++) if (ad.getItem(i) == a.findPreference(key)) return i;
        throw new AssertionError(key);
    }

    /** Taps the preference's row in the list. */
    static void click(PreferenceActivity a, String key) {
        ListView l = a.getListView();
        int p = pos(a, key);
        // The row view is built fresh from the adapter, and p is passed as both position and id,
        // which is what a real tap on a ListView row supplies.
        l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
        // Runs what the click posted, such as a dialog being shown or a service start, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The summary line of the preference's row. */
    static String summary(PreferenceActivity a, String key) {
        ListView l = a.getListView();
        // Building the row again from the adapter means the summary read is the current one, not a
        // view cached earlier.
        View row = l.getAdapter().getView(pos(a, key), null, l);
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    static Dialog dialog() {
        // Idles first so a dialog shown by posted work already exists; getLatestDialog returns the
        // one shown most recently.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps row n of the list dialog on screen (a ListPreference's or the paired-device list). */
    static void pick(int n) {
        Dialog d = dialog();
        // Framework and support-library dialogs both occur on this screen and share no common type
        // with getListView, hence the two casts.
        ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : ((android.support.v7.app.AlertDialog) d).getListView();
        lv.performItemClick(lv.getAdapter().getView(n, null, lv), n, n);
        ShadowLooper.idleMainLooper();
    }

    /**
     * which is one of the Dialog.BUTTON_* constants, e.g. BUTTON_POSITIVE or BUTTON_NEUTRAL.
     */
    static void button(int which) {
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String service(Activity a) {
        // getNextStartedService removes the intent it returns from the shadow's queue, so each
        // call consumes one start; null means nothing was started since the last call.
        Intent i = shadowOf(a).getNextStartedService();
        return i == null ? null : i.getAction();
    }

    /** The width x height of the picture file that the screen's background shows (not a drawable of the app). */
    static String background(Activity a) {
        ImageView v = a.findViewById(R.id.background);
        // -1 means the drawable was not made from a resource id, so the screen really shows a
        // decoded file rather than the app's default background.
        assertEquals(-1, shadowOf(v.getDrawable()).getCreatedFromResId());
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void bluetoothConnectionSavesDeviceAndRestarts() {
        // A new Intent with no extras stands for opening settings from the app itself.
        SettingsActivity a = open(new Intent());
        click(a, "connection_type_selector");
        // Opening the connection-type chooser stops the OBD link first; this STOP must be consumed
        // before the RESTART check further down.
        assertEquals("ru.zenmerel.cardashboard.io.ACTION_STOP", service(a));
        dialog().findViewById(R.id.bluetoothButton).performClick();
        // The Bluetooth button leads on to the paired-device list; row 0 is the single bonded
        // OBDII device.
        pick(0);
        assertEquals(MAC, prefs.getString("bluetooth_list_preference", ""));
        assertEquals("Bluetooth", prefs.getString("connection_type_selector", ""));
        assertEquals(RESTART, service(a));
        assertEquals("Bluetooth", summary(a, "connection_type_selector"));
        // The device row shows name, newline, address, e.g. "OBDII\n00:11:22:33:44:55".
        assertEquals("OBDII\n" + MAC, summary(a, "bluetooth_list_preference"));
    }

    @Test
    public void catalogueBackgroundShowsOnMainScreen() throws Exception {
        SettingsActivity a = open(new Intent());
        click(a, "pref_select_image_from_catalog");
        // The catalogue screen is built from the intent the settings screen started, as Android
        // would launch it.
        CustomThemeActivity c = Robolectric.buildActivity(CustomThemeActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Looks the theme tile up by its view tag and taps it; choosing a tile finishes the
        // catalogue screen.
        c.getWindow().getDecorView().findViewWithTag("theme_green").performClick();
        assertTrue(c.isFinishing());
        // The chosen picture must be copied byte for byte from the raw resource into the
        // backgrounds folder under the tile's name.
        assertArrayEquals(com.google.common.io.ByteStreams.toByteArray(app.getResources().openRawResource(R.drawable.theme_green)),
                Files.readAllBytes(Paths.get(Utils.getBackgroundsFolder(), "theme_green.png")));
        // A freshly built main screen shows the copied file; 64x36 is the size of the bundled
        // theme_green picture.
        assertEquals("64x36", background(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void unitsFontAndMapReachTheirReaders() {
        SettingsActivity a = open(new Intent());
        // TheApp.km is a static flag read elsewhere; it starts true with an empty preferences file
        // and flips with the checkbox.
        assertTrue(TheApp.km);
        click(a, "pref_metric_system");
        assertFalse(TheApp.km);
        assertFalse(prefs.getBoolean("pref_metric_system", true));
        click(a, "pref_font_size");
        // Entry 2 of the font-size list is "Large"; entry 1 of the map list below is "Yandex
        // Maps".
        pick(2);
        assertEquals("Large", summary(a, "pref_font_size"));
        click(a, "pref_map_type");
        pick(1);
        assertEquals("Yandex Maps", summary(a, "pref_map_type"));

        // The drive screen is built only after the choices are saved, so it reads them at
        // creation.
        DriveActivity d = Robolectric.buildActivity(DriveActivity.class).setup().get();
        assertEquals(View.GONE, d.findViewById(R.id.gmapview).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ymapview).getVisibility());
        View tile = ((ViewGroup) d.findViewById(R.id.rvParameters)).getChildAt(0);
        // The first parameter tile's ticker text size must equal 26 dp in pixels, the size chosen
        // by "Large"; 0.01 is the allowed float error.
        assertEquals(Utils.dpToPx(26), ((TickerView) tile.findViewById(R.id.tvDriveParamValue)).getTextSize(), 0.01);
    }

    @Test
    public void initCommandsFoundByTypingAndSaved() throws Exception {
        SettingsActivity a = open(new Intent());
        click(a, "obd_init_commands");
        AutoCompleteTextView search = dialog().findViewById(R.id.edSearch);
        // Typing filters the drop-down of known init command sets.
        search.setText("Citroen B");
        // Waits at most 200 rounds of 10 ms, about 2 s, for the filter to narrow the list to
        // exactly one match; the Enter key then takes that match.
        for (int n = 0; n < 200 && search.getAdapter().getCount() != 1; n++) {
            Thread.sleep(10);  // the filter runs on its own thread
            ShadowLooper.idleMainLooper();
        }
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        String citroen = "ATSP5\nATAL\nATIB10\nATSH8110F1\nATFI";
        // The match fills the command box with the set's commands, one per line.
        assertEquals(citroen, ((TextView) dialog().findViewById(R.id.edCommand)).getText().toString());
        // Only the positive button saves; the saved text then becomes the row's summary.
        button(Dialog.BUTTON_POSITIVE);
        assertEquals(citroen, prefs.getString("obd_init_commands", ""));
        assertEquals(citroen, summary(a, "obd_init_commands"));
    }

    @Test
    public void oilReminderSaved() {
        SettingsActivity a = open(new Intent());
        // With no reminder saved the summary reads "Never".
        assertEquals("Never", summary(a, "pref_oil_reminder"));
        // A mileage count already running before the reminder is set.
        prefs.edit().putFloat("mileage_value", 7000f).apply();
        click(a, "pref_oil_reminder");
        ((TextView) dialog().findViewById(R.id.edMileage)).setText("12000");
        ((TextView) dialog().findViewById(R.id.edRange)).setText("10000");
        button(Dialog.BUTTON_POSITIVE);
        // The summary shows the range in km, not the mileage at which the reminder started.
        assertEquals("After 10000 km", summary(a, "pref_oil_reminder"));
        assertEquals(12000f, prefs.getFloat("mileage_oil", 0), 0);
        assertEquals(10000f, prefs.getFloat("range_oil", 0), 0);
        // Saving a reminder resets mileage_value from 7000 to 0, so the distance is counted again
        // from the save.
        assertEquals(0f, prefs.getFloat("mileage_value", -1), 0);
    }

    @Test
    public void subscriptionDialogEndsUnpaidAndAdsStay() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings are reached through the main screen's settings card, and opened with the intent
        // that card started.
        m.findViewById(R.id.settings).performClick();
        SettingsActivity a = open(shadowOf(m).getNextStartedActivity());
        click(a, "pref_no_ad");
        Dialog d = dialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.tvPricePerMonth1, R.id.tvPrice1, R.id.tvPricePerMonth3, R.id.tvPrice3,
                R.id.tvPricePerMonth2, R.id.tvPrice2}) shown.append(((TextView) d.findViewById(id)).getText()).append(';');
        // The six price fields are read in the order of the ids array, each followed by ';'.
        assertEquals("RUB99 / month;Pay RUB99;RUB75 / month;Pay RUB449;RUB67 / month;Pay RUB799;", shown.toString());
        d.findViewById(R.id.purchaseButton2).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping a purchase button closes the dialog even though no purchase completes.
        assertFalse(d.isShowing());
        // Starts true, so the assertion below fails unless the callback really ran and reported
        // false.
        boolean[] paid = {true};
        ((TheApp) app).queryPurchaseHistoryAsync(r -> paid[0] = r);
        ShadowLooper.idleMainLooper();
        assertFalse(paid[0]);
        // Without a purchase the settings screen keeps its ad view visible.
        assertEquals(View.VISIBLE, a.mAdView.getVisibility());
    }

    @Test
    public void rateOpensStorePage() {
        SettingsActivity a = open(new Intent());
        click(a, "pref_rate");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The rate row opens the app's page through the market scheme with the package name as id.
        assertEquals("market://details?id=ru.zenmerel.dacarpro", i.getDataString());
    }

    @Test
    public void wifiTypeAndAddressChangesRestartOnlyOverWifi() {
        SettingsActivity a = open(new Intent());
        // An EditTextPreference opens its dialog on the tap; the text is set on its EditText
        // before OK.
        click(a, "ip_addr");
        ((EditTextPreference) a.findPreference("ip_addr")).getEditText().setText("localhost");
        button(Dialog.BUTTON_POSITIVE);
        assertEquals("localhost", prefs.getString("ip_addr", ""));
        assertNull(service(a));  // Bluetooth link: no restart

        click(a, "connection_type_selector");
        // Discards the STOP that opening the chooser starts, so the next call sees only what
        // choosing WiFi starts.
        service(a);
        // The WiFi button saves the type at once, without a second list.
        dialog().findViewById(R.id.wifiButton).performClick();
        assertEquals("WiFi", prefs.getString("connection_type_selector", ""));
        assertEquals(RESTART, service(a));
        assertEquals("WiFi", summary(a, "connection_type_selector"));

        click(a, "port");
        ((EditTextPreference) a.findPreference("port")).getEditText().setText("35000");
        button(Dialog.BUTTON_POSITIVE);
        assertEquals("35000", prefs.getString("port", ""));
        assertEquals(RESTART, service(a));
    }

    @Test
    public void bluetoothListsAndProtocolListSaveTheChoice() {
        // Both screens that show the device list are checked with the same steps.
        for (Class<? extends PreferenceActivity> c : Arrays.asList(SettingsActivity.class, BluetoothPreferenceActivity.class)) {
            // Clears earlier choices so each screen starts with no saved device.
            prefs.edit().clear().apply();
            PreferenceActivity a = Robolectric.buildActivity(c).setup().get();
            click(a, "bluetooth_list_preference");
            ListPreference list = (ListPreference) a.findPreference("bluetooth_list_preference");
            // The list's entries are built from the bonded devices when the row is tapped.
            assertEquals("OBDII\n" + MAC, list.getEntries()[0].toString());
            pick(0);
            assertEquals(MAC, prefs.getString("bluetooth_list_preference", ""));
            // A disabled adapter makes the next tap show a toast instead of the list.
            shadowOf(bt).setEnabled(false);
            click(a, "bluetooth_list_preference");
            assertEquals("Bluetooth is not supported or not turned on", ShadowToast.getTextOfLatestToast());
            // Re-enabled so the next screen in the loop starts with a working adapter.
            shadowOf(bt).setEnabled(true);
        }

        SettingsActivity a = open(new Intent());
        // With no saved protocol, the summary shows AUTO.
        assertEquals("OBD protocol : AUTO", summary(a, "obd_protocol_preference"));
        click(a, "obd_protocol_preference");
        CharSequence[] names = ((ListPreference) a.findPreference("obd_protocol_preference")).getEntryValues();
        // One list value per ObdProtocols constant, in the same order, so picking the constant's
        // ordinal picks that protocol.
        assertEquals(ObdProtocols.values().length, names.length);
        pick(ObdProtocols.ISO_15765_4_CAN.ordinal());
        assertEquals("ISO_15765_4_CAN", prefs.getString("obd_protocol_preference", ""));
        // Read from a newly opened screen, so the summary must come from the saved value, not from
        // the dialog just closed.
        assertEquals("OBD protocol : ISO_15765_4_CAN", summary(open(new Intent()), "obd_protocol_preference"));
    }

    /** The device's gallery: serves one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Must be set before the provider is asked to open a file;
         * galleryPictureShowsBehindOtherScreens sets it.
         */
        static File file;
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return "image/png"; }
        /**
         * Every uri gets the same file, read-only.
         */
        public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryPictureShowsBehindOtherScreens() throws Exception {
        // A 9x7 PNG written to the cache folder is the picture the gallery serves.
        Gallery.file = new File(app.getCacheDir(), "mine.png");
        ImageIO.write(new BufferedImage(9, 7, BufferedImage.TYPE_INT_RGB), "png", Gallery.file);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        SettingsActivity a = open(new Intent());
        click(a, "pref_select_image");
        // The screen starts the picker for a result: a GET_CONTENT request for any image type.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Hands back the result the picker would, with the picture's content uri as data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/7")));
        SystemsActivity s = Robolectric.buildActivity(SystemsActivity.class).setup().get();
        // A different screen built afterwards shows the picked picture at its 9x7 size, so the
        // choice is saved, not kept only in memory.
        assertEquals("9x7", background(s));
    }

    @Test
    public void initCommandsPickedFromListOrCleared() {
        SettingsActivity a = open(new Intent());
        click(a, "obd_init_commands");
        AutoCompleteTextView search = dialog().findViewById(R.id.edSearch);
        // The spinner button opens the full drop-down without any text typed.
        dialog().findViewById(R.id.btnSpinner).performClick();
        assertTrue(search.isPopupShowing());
        // The popup is a private field of AutoCompleteTextView, so it is read by reflection to
        // reach its list.
        ListView drop = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
        // Row 1 of the unfiltered drop-down is the set whose commands are checked next.
        drop.performItemClick(drop.getAdapter().getView(1, null, drop), 1, 1);
        String acteco = "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00";
        assertEquals(acteco, ((TextView) dialog().findViewById(R.id.edCommand)).getText().toString());
        button(Dialog.BUTTON_POSITIVE);
        assertEquals(acteco, summary(a, "obd_init_commands"));

        click(a, "obd_init_commands");
        // Reopening the dialog shows the saved commands.
        assertEquals(acteco, ((TextView) dialog().findViewById(R.id.edCommand)).getText().toString());
        // The neutral button clears: the preference becomes an empty string, not removed, and the
        // summary is empty too.
        button(Dialog.BUTTON_NEUTRAL);
        assertEquals("", prefs.getString("obd_init_commands", null));
        assertEquals("", summary(a, "obd_init_commands"));
    }

    @Test
    public void oilReminderFromFooterIconShowsSavedValuesAndClears() {
        // A reminder at 12000 with a 10000 range and a current mileage count of 10500; with these
        // values the footer icon is expected to show.
        prefs.edit().putFloat("mileage_oil", 12000f).putFloat("range_oil", 10000f)
                .putFloat("mileage_value", 10500f).apply();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The footer icon is checked after a location broadcast, so one is sent before each
        // visibility check.
        fix();
        View icon = m.findViewById(R.id.ivCheckEngine);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Tapping the icon starts settings with an intent that opens the oil reminder dialog
        // straight away.
        icon.performClick();
        SettingsActivity a = open(shadowOf(m).getNextStartedActivity());
        assertEquals("After 10000 km", summary(a, "pref_oil_reminder"));
        assertEquals("12000", ((TextView) dialog().findViewById(R.id.edMileage)).getText().toString());
        assertEquals("10000", ((TextView) dialog().findViewById(R.id.edRange)).getText().toString());
        button(Dialog.BUTTON_NEUTRAL);
        assertEquals("Never", summary(a, "pref_oil_reminder"));
        // Clearing sets all three values to 0; a key left missing would add -1 and fail the sum.
        assertEquals(0f, prefs.getFloat("range_oil", -1) + prefs.getFloat("mileage_oil", -1)
                + prefs.getFloat("mileage_value", -1), 0);
        fix();
        // After the reminder is cleared, the next location broadcast hides the icon.
        assertEquals(View.GONE, icon.getVisibility());
    }

    /** A GPS fix as MyLocationService broadcasts it. */
    void fix() {
        // The coordinates only need to be a valid fix; the action, the extras' names and the
        // provider match what the receivers read.
        Location l = new Location("gps");
        l.setLatitude(55.75);
        l.setLongitude(37.62);
        app.sendBroadcast(new Intent("ru.zenmerel.cardashboard.services.LOCATION_CHANGED")
                .putExtra("provider", "gps").putExtra("location", l));
        // Delivers the broadcast to the registered receivers before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fuelMethodRestartsLinkAndAutostartIsSaved() {
        SettingsActivity a = open(new Intent());
        click(a, "pref_fcr_method");
        // Entry 2 of the fuel-method list is stored as the string "2", and the summary shows its
        // label.
        pick(2);
        assertEquals("2", prefs.getString("pref_fcr_method", ""));
        assertEquals("Manifold pressure (RPM, MAP, IAT)", summary(a, "pref_fcr_method"));
        // A new fuel method restarts the link.
        assertEquals(RESTART, service(a));

        click(a, "pref_autostart");
        // A single tap on the unchecked autostart box saves true.
        assertTrue(prefs.getBoolean("pref_autostart", false));
    }
}
