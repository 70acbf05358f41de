/*
 * Drives the home launcher activity under Robolectric through user-level scenarios: pressing Home,
 * swiping its pages, filling and launching app slots, OBD tiles and connection, volume, the
 * drawer, background and brightness, the rate dialog, the billing lock and Back. Each test starts
 * from setUp's state, and pressHome then builds the activity and idles the main looper, so helpers
 * that read `home` need it called first. Helpers find views inside the pager's fragments by index
 * arithmetic and fake broadcasts from the OBD service and location. They answer
 * startActivityForResult requests by building the chosen activity and feeding its result back. OBD
 * runs pass started service intents into a single ObdGatewayService while polling the UI.
 */
package ru.zenmerel.dacarpro;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.location.Location;
import android.media.AudioManager;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.android.vending.billing.IInAppBillingService;
import com.github.anastr.speedviewlib.SpeedView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.zenmerel.dacarpro.activities.*;
import ru.zenmerel.dacarpro.data.*;
import ru.zenmerel.dacarpro.fragments.*;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import stubs.Elm327Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home launcher (MainActivityObsolete) with its start, OBD and apps pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The application object, cast to TheApp; every broadcast, preference and package manager call
     * in the tests goes through it.
     */
    private final TheApp app = (TheApp) TheApp.getContext();
    /**
     * Reassigned by each pressHome, so after a destroy and a second pressHome every helper acts on
     * the newest activity.
     */
    private ActivityController<MainActivityObsolete> home;
    /**
     * Built lazily by runObd from the first matching service intent and reused, so the start and
     * stop requests of one test reach the same service object.
     */
    private ObdGatewayService obd;

    @Before
    public void setUp() {
        // Nulls SQLHelper's static mInstance so that a helper held there by an earlier test does
        // not carry over into this one.
        ReflectionHelpers.setStaticField(SQLHelper.class, "mInstance", null);
        // Sticky, so a receiver registered later by the activity still gets it; level 37 of scale
        // 50 gives the 74% asserted in volumeBatteryMenuAndVoice.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
        Robolectric.buildActivity(SplashActivity.class).create();   // the app opened once: 12 empty slots
    }

    /** Home pressed: the HOME intent resolves through the package manager to the launcher. */
    private MainActivityObsolete pressHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Proves the manifest makes this activity the HOME handler; if nothing resolved,
        // resolveActivity would return null and the chained field access would throw.
        assertEquals(MainActivityObsolete.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible; idling afterwards runs work
        // the activity posted, such as fragment attachment.
        home = Robolectric.buildActivity(MainActivityObsolete.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return home.get();
    }

    private View page(Class<?> type) {
        // Returns the root view of the first attached fragment of that type, or null when none is
        // attached yet.
        for (Fragment f : home.get().getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    private void swipe(int page) {
        ((ViewPager) home.get().findViewById(R.id.viewPager)).setCurrentItem(page);
        ShadowLooper.idleMainLooper();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int drawable(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** The OBD page's tile i (0-8): part 0 its label, 1 its value. */
    private String tile(int i, int part) {
        // Tiles are laid out three per row in three rows: i / 3 picks the row and i % 3 the child,
        // so tile 5 is child 2 of llODBParams2.
        ViewGroup row = page(ODBFragment.class).findViewById(new int[]{R.id.llODBParams1, R.id.llODBParams2, R.id.llODBParams3}[i / 3]);
        return ((TextView) ((ViewGroup) row.getChildAt(i % 3)).getChildAt(part)).getText().toString();
    }

    private View appCell(int i) {
        // The first child of rootView holds rows of four cells: cell 5 is row 1, column 1, and the
        // twelve slots fill three rows.
        ViewGroup grid = (ViewGroup) ((ViewGroup) page(ApplicationsFragment.class).findViewById(R.id.rootView)).getChildAt(0);
        return ((ViewGroup) grid.getChildAt(i / 4)).getChildAt(i % 4);
    }

    /**
     * Mimics a service result keyed by cmdId; the same string serves as raw and formatted result
     * with an empty unit, so assertions compare the bare value.
     */
    private void broadcast(String action, String cmdId, String result) {
        app.sendBroadcast(new Intent(action).putExtra("cmdId", cmdId).putExtra("cmdResult", result)
                .putExtra("cmdFormattedResult", result).putExtra("cmdResultUnit", ""));
        ShadowLooper.idleMainLooper();
    }

    private void gps(float metresPerSecond) {
        Location l = new Location("gps");
        l.setLatitude(55.75);
        l.setLongitude(37.62);
        // Speed is in metres per second: 10 m/s × 3.6 gives the 36 km/h asserted later, and 0.2
        // m/s gives 0.72, under 1 km/h.
        l.setSpeed(metresPerSecond);
        // The distance extra of 12.5 is what the footer later shows as "12".
        app.sendBroadcast(new Intent("ru.zenmerel.cardashboard.services.LOCATION_CHANGED").putExtra("location", l)
                .putExtra("provider", "gps").putExtra("distance", 12.5f));
        ShadowLooper.idleMainLooper();
    }

    /** One service instance takes the intents the app starts, on its worker thread, until done. */
    private void runObd(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with a 25 ms sleep, about ten seconds, before the final
        // assertion fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Intent s;
            // Drains every queued started-service intent each round; intents for other components
            // are skipped.
            while ((s = shadowOf(app).getNextStartedService()) != null)
                if (s.getComponent() != null && s.getComponent().getClassName().equals(ObdGatewayService.class.getName())) {
                    if (obd == null) obd = Robolectric.buildIntentService(ObdGatewayService.class, s).create().get();
                    obd.onStartCommand(s, 0, 0);
                }
            // The sleep gives the service's own thread time to talk to the car; idling then runs
            // whatever that thread posted or broadcast to the main thread.
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private String install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // The icon colour is just the name's length, enough to give each package a distinct
        // drawable.
        pm.setApplicationIcon(pkg, new ColorDrawable(pkg.length()));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        // The MAIN/LAUNCHER filter is what makes pkg.Main launchable;
        // slotsPickAnAppStartItAndKeepIt clears it later to make the app unlaunchable.
        pm.addIntentFilterForActivity(main, launcher);
        return pkg;
    }

    /** The app list opened with intent: the user taps pkg. */
    private Activity choose(Intent intent, String pkg) {
        // Built with the very intent the home sent, so the list sees the same request extras.
        Activity list = Robolectric.buildActivity(AppsListActivity.class, intent).setup().get();
        GridView grid = list.findViewById(R.id.gvApps);
        for (int i = 0; i < grid.getCount(); i++)
            if (((ApplicationInfo) grid.getItemAtPosition(i)).packageName.equals(pkg)) grid.performItemClick(null, i, i);
        assertTrue(list.isFinishing());
        return list;
    }

    /** The screen opened for a result: the user picks pkg in the app list, or else a parameter. */
    private void answer(String pkg, int command) {
        // startActivityForResult also lands in the plain started list, so the next line drops that
        // copy and started() later sees only newer launches.
        Intent asked = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        shadowOf(home.get()).getNextStartedActivity();
        // A null pkg means a parameter pick; command is then the adapter position, passed by
        // callers as an enum ordinal.
        Activity chosen = pkg != null ? choose(asked, pkg) : Robolectric.buildActivity(CommandSelectActivity.class, asked).setup().get();
        if (pkg == null)
            ((RecyclerView) chosen.findViewById(R.id.rvCommands)).findViewHolderForAdapterPosition(command).itemView.findViewById(R.id.tvCmdName).performClick();
        // Returns the chosen screen's result code and intent to the home as if the system
        // delivered onActivityResult for the original request.
        shadowOf(home.get()).receiveResult(asked, shadowOf(chosen).getResultCode(), shadowOf(chosen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private String started() {
        Intent i = shadowOf(home.get()).getNextStartedActivity();
        // Gives the package of an explicit launch, "action data" for an implicit one (for example
        // the VIEW action followed by geo:0,0), or null when nothing started.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getPackageName() : i.getAction() + " " + i.getData();
    }

    @Test
    public void homeShowsStartObdAndAppsPages() throws Exception {
        // Port 0 lets the script server pick a free port, read back with getPort for the WiFi
        // settings.
        try (Elm327Server elm = Elm327Server.start("stubs/car-state.txt", 0)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connection_type_selector", "WiFi")
                    .putString("ip_addr", "localhost").putString("port", String.valueOf(elm.getPort())).commit();
            MainActivityObsolete a = pressHome();
            View start = page(StartFragment.class);
            assertEquals(Utils.calendarToDate(Calendar.getInstance()), text(start, R.id.tvDate));
            assertFalse(text(start, R.id.tvTime).isEmpty());
            gps(10f);
            // 10 m/s from gps() shows as 36 with the km/h unit.
            assertEquals("36 " + str(R.string.km_h), text(start, R.id.tvSpeed) + " " + text(start, R.id.tvMetrics));
            TextView range = a.findViewById(R.id.tvRange);   // the day's mileage in the footer, with its unit
            // The unit label is the second child of the mileage view's parent; 12.5 km is shown as
            // 12.
            assertEquals("12 " + str(R.string.km), range.getText() + " " + ((TextView) ((ViewGroup) range.getParent()).getChildAt(1)).getText());

            View odb = page(ODBFragment.class);
            odb.findViewById(R.id.btnODBStart).performClick();
            // Waits until the scripted car's speed, fuel and tile 1's value have all reached the
            // page.
            runObd(() -> text(odb, R.id.tvSpeed).equals("63") && text(odb, R.id.tvFuel).startsWith("54") && tile(1, 1).equals("14"));
            assertEquals(1726, ((SpeedView) odb.findViewById(R.id.rpmView)).getCorrectIntSpeed());
            assertEquals(str(R.string.stop), text(odb, R.id.btnODBStart));
            assertEquals(str(R.string.ambient_air_temp) + " -2", tile(0, 0) + " " + tile(0, 1));   // the two stored tiles
            assertEquals(str(R.string.control_module_power), tile(1, 0));
            odb.findViewById(R.id.btnODBStart).performClick();   // Stop
            // Stop is finished once the button reads Start again and the speed has dropped to 0.
            runObd(() -> text(odb, R.id.btnODBStart).equals(str(R.string.start)) && text(odb, R.id.tvSpeed).equals("0"));

            swipe(2);
            // After the one SplashActivity run, all twelve cells still show the add icon.
            for (int i = 0; i < 12; i++) assertEquals(R.drawable.ic_content_add_box, drawable(appCell(i)));
        }
    }

    @Test
    public void slotsPickAnAppStartItAndKeepIt() {
        String maps = install("com.example.maps"), radio = install("com.example.radio");
        pressHome();
        View slot = page(StartFragment.class).findViewById(R.id.btnApp3);
        assertEquals(R.drawable.ic_content_add_box, drawable(slot));
        slot.performClick();
        // With a package given, the command argument is ignored.
        answer(maps, 0);
        assertNotEquals(R.drawable.ic_content_add_box, drawable(slot));
        slot.performClick();
        // A filled slot launches its app instead of opening the chooser.
        assertEquals(maps, started());

        swipe(2);
        appCell(5).performClick();
        answer(radio, 0);
        appCell(5).performClick();
        assertEquals(radio, started());
        appCell(5).performLongClick();   // a long press puts another app in the slot
        answer(maps, 0);

        // Destroying and rebuilding the home proves the slot choices are persisted, not held by
        // the activity.
        home.pause().stop().destroy();
        pressHome();
        page(StartFragment.class).findViewById(R.id.btnApp3).performClick();
        assertEquals(maps, started());
        swipe(2);
        appCell(5).performClick();
        assertEquals(maps, started());

        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(maps, maps + ".Main"));
        appCell(5).performClick();   // no longer launchable: the slot says so
        assertNull(started());
        // The dialog's message view carries the cannot-run text instead of a launch.
        assertEquals(str(R.string.cannot_run_app), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    @Test
    public void slotsPastTheStoredOnesAndARestoredPage() {
        String maps = install("com.example.maps");
        // setUp stored twelve slot rows; deleting ids above 5 leaves six, so cell 8 has none.
        SQLHelper.getInstance(app).getWritableDatabase().delete("apps", "id > 5", null);   // six slots stored
        pressHome();
        swipe(2);
        appCell(8).performClick();   // no slot stored there: nothing opens
        assertNull(started());
        // A long press on a slot with no stored row still opens the app chooser.
        appCell(8).performLongClick();
        answer(maps, 0);
        home.recreate();   // a configuration change: the system restores the page
        ShadowLooper.idleMainLooper();
        // Slots must still answer after recreate, proving the restored page is wired to the
        // activity.
        appCell(2).performLongClick();
        answer(maps, 0);
        appCell(2).performClick();
        assertEquals(maps, started());
    }

    @Test
    public void startPageNavigationAndAllApps() {
        String maps = install("com.example.maps");
        pressHome();
        View start = page(StartFragment.class);
        start.findViewById(R.id.btnNavigation).performClick();
        // Before any location arrives the map opens at geo:0,0.
        assertEquals(Intent.ACTION_VIEW + " geo:0,0", started());
        gps(0.2f);   // under 1 km/h the unit goes
        // 0.2 m/s is 0.72 km/h, shown as "0" with an empty unit.
        assertEquals("0", text(start, R.id.tvSpeed) + text(start, R.id.tvMetrics));
        start.findViewById(R.id.btnNavigation).performClick();
        // The coordinates are those sent by gps().
        assertEquals(Intent.ACTION_VIEW + " geo:55.75,37.62", started());

        start.findViewById(R.id.btnSettings).performClick();   // all apps: the chosen one starts
        // The settings button opens the full app list, and choose taps maps in it.
        Activity list = choose(shadowOf(home.get()).getNextStartedActivity(), maps);
        // The list itself, not the home, launches the chosen app.
        assertEquals(maps, shadowOf(list).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void obdTilesTakeTheChosenParameterAndStopResets() {
        pressHome();
        View odb = page(ODBFragment.class);
        ((ViewGroup) odb.findViewById(R.id.llODBParams2)).getChildAt(1).performClick();   // a tile past the two stored
        // Assumes the command list's positions follow the enum's declaration order.
        answer(null, AvailableCommandNames.ENGINE_COOLANT_TEMP.ordinal());
        assertEquals(str(R.string.engine_coolant_temp), tile(2, 0));
        broadcast(ObdGatewayService.SERVICE_JOB_RESULT, "ENGINE_COOLANT_TEMP", "88");
        assertEquals("88", tile(2, 1));
        // An unsupported command replaces the stored ambient tile's value with the NOT SUPPORTED
        // text.
        broadcast(ObdGatewayService.SERVICE_JOB_NOT_SUPPORTED, "AMBIENT_AIR_TEMP", null);
        assertEquals("NOT SUPPORTED", tile(0, 1));

        broadcast(ObdGatewayService.SERVICE_JOB_RESULT, "SPEED", "63");
        assertEquals("63", text(odb, R.id.tvSpeed));
        broadcast(ObdGatewayService.SERVICE_STOPPED, null, null);
        // A stopped service resets speed and fuel to 0 and the button to Start.
        assertEquals("0 0 " + str(R.string.start), text(odb, R.id.tvSpeed) + " " + text(odb, R.id.tvFuel) + " " + text(odb, R.id.btnODBStart));

        odb.findViewById(R.id.btnODBStart).performClick();   // Bluetooth without an adapter chosen: it asks for one
        assertEquals(str(R.string.need_select_obd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void volumeBatteryMenuAndVoice() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Music volume starts at 5 so each press's effect is visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivityObsolete a = pressHome();
        View decor = a.getWindow().getDecorView();
        // 37 of 50 from setUp's sticky broadcast is 74%.
        assertEquals("74%", text(decor, R.id.tvBatteryLevel));
        int[] presses = {R.id.btnVolumeUp, R.id.btnVolumeDown, R.id.btnVolumeDown, R.id.btnMute, R.id.btnMute};
        // Up gives 6, down 5 then 4; mute drops to 0, and the second mute restores the 4 held
        // before muting.
        int[] volumes = {6, 5, 4, 0, 4};
        // Zero means no icon check; the icon shows the opposite state, volume-off while sound
        // plays and volume-on once muted.
        int[] icons = {0, 0, R.drawable.ic_volume_off, R.drawable.ic_volume_on, R.drawable.ic_volume_off};
        for (int i = 0; i < presses.length; i++) {
            a.findViewById(presses[i]).performClick();
            assertEquals(volumes[i], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            if (icons[i] != 0) assertEquals(icons[i], drawable(a.findViewById(R.id.btnMute)));
        }

        a.findViewById(R.id.btnMenu).performClick();
        for (int i = 0; i < 3; i++) {   // the drawer slides in as it is drawn
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Drawing the decor into a 320×470 bitmap each second drives the drawer animation
            // forward.
            decor.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
        assertTrue(((DrawerLayout) a.findViewById(R.id.drawer)).isDrawerOpen(Gravity.END));
        a.findViewById(R.id.ivGoogleNow).performClick();
        // The voice button starts an ASSIST intent carrying no data.
        assertEquals("android.intent.action.ASSIST null", started());
    }

    @Test
    public void backgroundBrightnessAndTheme() throws Exception {
        File file = new File(Utils.getBackgroundsFolder() + "road.png");
        file.getParentFile().mkdirs();
        // A 6×4 PNG is written so its decoded size can be checked later.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        new SQLManager().saveSetting("brightness", 200, app);
        MainActivityObsolete a = pressHome();
        // With no background setting saved, the default drawable is used.
        assertEquals(R.drawable.default_back, drawable(a.findViewById(R.id.imgBackground)));
        // The brightness saved before start is written to the system setting.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        for (View v : new View[]{a.findViewById(R.id.btnVolumeUp), page(StartFragment.class).findViewById(R.id.btnMusic)})
            assertEquals(R.drawable.button_shape_1, shadowOf(v.getBackground()).getCreatedFromResId());   // theme 1

        new SQLManager().saveSetting("back", "road.png", app);
        // Pausing and resuming makes the activity read the new background setting.
        home.pause().resume();
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgBackground)).getDrawable()).getBitmap();
        assertEquals("6x4", shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void rateDialogAfterThirtySeconds() {
        pressHome();
        // At 29 seconds no dialog exists yet; rate() then moves past 30.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        rate(3);
        // Three stars ends in a toast instead of a store page.
        assertEquals("Спасибо за оценку!", ShadowToast.getTextOfLatestToast());
        home.pause().stop().destroy();
        pressHome();   // rated: it asks no more
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // The latest dialog is still the old dismissed one, so no new dialog was shown for a user
        // who already rated.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clearing the rate preferences brings the prompt back.
        app.getSharedPreferences("rate", Context.MODE_PRIVATE).edit().clear().commit();
        pressHome();
        rate(5);
        // Five stars opens the store listing with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=ru.zenmerel.cardashboard", started());
    }

    private void rate(int stars) {
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) d.findViewById(R.id.rb)).setRating(stars);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The store's old billing service: the stand-in, or a test's own store. */
    private void store(IBinder service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Any bindService call with that intent then connects to the given binder under this
        // component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), service);
    }

    private View obdBlock(int visibility) throws InterruptedException {
        View block = page(ODBFragment.class).findViewById(R.id.rlODBBlock);
        // Polls at most 200 times with a 10 ms sleep, about two seconds.
        for (int i = 0; i < 200 && block.getVisibility() != visibility; i++) {   // the inventory comes on a worker thread
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(visibility, block.getVisibility());
        return block;
    }

    @Test
    public void obdPageStaysLockedAndAPurchaseEndsUnpaid() throws Exception {
        // A bare Binder lets the bind succeed without implementing the billing interface.
        store(new Binder());
        pressHome();
        View block = obdBlock(View.VISIBLE);
        assertNull(ShadowToast.getTextOfLatestToast());   // the helper reached the store
        block.performClick();   // buy
        ShadowLooper.idleMainLooper();
        // Tapping the block starts no purchase screen.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, block.getVisibility());
    }

    @Test
    public void obdPageLockedWithoutStoreAndOpenWhenOwned() throws Exception {
        pressHome();   // no store on the device
        // Without a bound billing service the helper reports the account connection error as a
        // toast.
        assertEquals("Ошибка подключения к аккаунту Google.", ShadowToast.getTextOfLatestToast());
        obdBlock(View.VISIBLE);
        home.pause().stop().destroy();

        Bundle owned = new Bundle();   // a store where the user owns the OBD page
        // The owned list holds the OBD feature's item id under the purchase list key.
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("id_obd_feature_352651")));
        store((IBinder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IBinder.class, IInAppBillingService.class},
                (proxy, method, args) -> method.getName().equals("getPurchases") ? owned : 0));
        pressHome();
        // With the feature owned, the lock block goes GONE.
        obdBlock(View.GONE);
    }

    @Test
    public void backLeavesThroughTheHomeChooser() {
        MainActivityObsolete a = pressHome();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A full down/up pair is needed for the activity to treat it as a Back press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, chooser.getAction());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        // Back sends the home chooser instead of finishing the launcher.
        assertFalse(a.isFinishing());
        // The launcher component stays enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MainActivityObsolete.class)));
        // pressHome's resolve check proves HOME still maps to this activity.
        pressHome();   // still the home activity
    }
}
