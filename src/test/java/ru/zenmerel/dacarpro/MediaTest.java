/*
 * Robolectric tests of music, video and navigator choice, driven from the home screen
 * MainActivityObsolete. A small ContentProvider registered under the media authority answers
 * MediaStore audio queries from in-memory SQLite. track() fills it with short silent WAV files
 * written to temp files. Helpers find views by text to tap rows and toolbar items, pass the
 * catalogue's result back home, and read the player's state from the broadcasts the application
 * sent. player() builds MediaPlayerService and registers its binder, so the home screen binds to
 * that same instance, and recorded service starts are fed to it by hand.
 */
package ru.zenmerel.dacarpro;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenmerel.dacarpro.activities.MainActivityObsolete;
import ru.zenmerel.dacarpro.activities.MusicCatalogActivity;
import ru.zenmerel.dacarpro.activities.NavigationSelectActivity;
import ru.zenmerel.dacarpro.activities.VideoActivity;
import ru.zenmerel.dacarpro.classes.Audio;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.services.MediaPlayerService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** MediaStore's audio tables, holding this test's tracks; keys are the names. */
    public static class Store extends ContentProvider {
        /**
         * In-memory database made in onCreate. setUp registers a new provider for each test, so
         * every test starts with an empty library.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only table t is written. is_music defaults to 1, so every inserted row counts as
            // music for any query that filters on it.
            db.execSQL("create table t(_id integer primary key, _data, title, album, artist, track, duration, album_art, is_music default 1)");
            // Album and artist names double as their keys. album_id and artist_id are the smallest
            // _id sharing that album or artist. With library(), Road is id 1, Ride 2, Hero 3 and
            // Blood 4, so Night's id is 1, Hero's 3, Star's 4, Aria's 1 and Kino's 4.
            db.execSQL("create view media as select *, album album_key, artist artist_key, (select min(_id) from t b where b.album = a.album) album_id,"
                    + " (select min(_id) from t b where b.artist = a.artist) artist_id from t a");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            List<String> s = uri.getPathSegments(); // external/audio/media, external/audio/artists[/id/albums]
            // A third segment of "media" reads the view with the caller's projection, selection
            // and order. The other two branches ignore these arguments.
            if (s.get(2).equals("media"))
                return db.query("media", p, sel, args, null, null, sort);
            // Three segments mean the artists list: one row per artist with its album and track
            // counts, for example Aria with 2 albums and 3 tracks.
            if (s.size() == 3)
                return db.rawQuery("select artist_id _id, artist, artist_key, count(distinct album) number_of_albums,"
                        + " count(*) number_of_tracks from media group by artist_id", null);
            // Otherwise the fourth segment is the artist id, cast to compare with the integer
            // artist_id. Its albums come ordered by name, so Aria gives Hero before Night.
            return db.rawQuery("select album_id _id, album, artist, album_key, max(album_art) album_art, count(*) numsongs,"
                    + " null minyear from media where artist_id = cast(? as integer) group by album_id order by album_key", new String[]{s.get(3)});
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // The new row id is appended to the request URI.
            return ContentUris.withAppendedId(uri, db.insert("t", null, v));
        }

        /**
         * These operations report no type and change nothing.
         */
        public String getType(Uri uri) { return null; }

        public int delete(Uri uri, String s, String[] a) { return 0; }

        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered under the authority "media", so MediaStore's external audio URIs, including
        // the one track() inserts into, reach Store.
        Robolectric.setupContentProvider(Store.class, "media");
    }

    /** A real track: 0.1 s of silence as 8 kHz 16-bit mono WAV. */
    static String wav(String name) {
        // A 44-byte header plus 1600 data bytes: 8000 samples/s × 2 bytes × 0.1 s = 1600.
        ByteBuffer b = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF's size 36 + 1600 is the file minus its first 8 bytes. The fmt chunk is 16 bytes:
        // PCM format 1, one channel, 8000 Hz, 16000 bytes/s, 2-byte frames, 16 bits. The data
        // bytes stay zero, which is silence.
        b.put("RIFF".getBytes()).putInt(36 + 1600).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(1600);
        try {
            // createTempFile adds random characters to the name, so equal titles still get
            // separate files. Each file is removed when the JVM exits.
            File f = Files.write(Files.createTempFile(name, ".wav"), b.array()).toFile();
            f.deleteOnExit();
            return f.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Inserts one row through the resolver into Store. ms is the duration the catalogue shows, for
     * example 185000 as 3:05, while the file itself lasts 0.1 s.
     */
    void track(String artist, String album, String title, int no, long ms) {
        ContentValues v = new ContentValues();
        v.put("_data", wav(title));
        v.put("title", title);
        v.put("album", album);
        v.put("artist", artist);
        v.put("track", no);
        v.put("duration", ms);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Library order (album, track): Ride 0, Road 1, Hero 2, Blood 3. */
    void library() {
        track("Aria", "Night", "Road", 2, 200000);
        track("Aria", "Night", "Ride", 1, 185000);
        track("Aria", "Hero", "Hero", 1, 60000);
        track("Kino", "Star", "Blood", 1, 280000);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * A TextView gives its text, and a group gives its children's texts joined by spaces, depth
     * first. Any other view gives an empty string.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> l = new ArrayList<>();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            l.add(texts(((ViewGroup) v).getChildAt(i)));
        return String.join(" ", l).trim();
    }

    /** The view with this text or description (action bar items, Up). */
    static View find(View v, String label) {
        // Matches the content description or the exact text, and the first match in depth-first
        // order wins. null means no match, and click() then throws a NullPointerException.
        if (label.equals(v.getContentDescription()) || v instanceof TextView && ((TextView) v).getText().toString().equals(label))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Idling before the click lets pending main-thread work finish so the view exists. Idling
     * after runs whatever the click posted.
     */
    static void click(Activity a, String label) {
        idle();
        find(a.getWindow().getDecorView(), label).performClick();
        idle();
    }

    /**
     * Only rows the RecyclerView has laid out as children are read.
     */
    static List<String> rows(RecyclerView rv) {
        idle();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) l.add(texts(rv.getChildAt(i)));
        return l;
    }

    /**
     * Taps the first row whose text starts with row, so a name finds its row even with counts or a
     * duration after it.
     */
    static void tap(RecyclerView rv, String row) {
        idle();
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).startsWith(row)) {
                rv.getChildAt(i).performClick();
                idle();
                return;
            }
        fail("no row " + row + " in " + rows(rv));
    }

    MainActivityObsolete home() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // the device's battery state
        // setup runs the full start, so the home screen's views are ready before any tap.
        MainActivityObsolete home = Robolectric.buildActivity(MainActivityObsolete.class).setup().get();
        idle();
        return home;
    }

    /**
     * Request recorded by the last catalogue() call, kept for pick() to answer with the
     * catalogue's result.
     */
    ShadowActivity.IntentForResult asked;

    /** The catalogue, opened by the home screen's music button. */
    MusicCatalogActivity catalogue(MainActivityObsolete home) {
        // The music button starts the catalogue for a result. Robolectric only records that start,
        // so the catalogue is built here from the recorded intent.
        home.findViewById(R.id.btnMusic).performClick();
        asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MainActivityObsolete.REQUEST_MUSIC, asked.requestCode);
        return Robolectric.buildActivity(MusicCatalogActivity.class, asked.intent).setup().get();
    }

    /** The rows tapped in the catalogue (null: "Play all"); its result goes home. */
    void pick(MainActivityObsolete home, String... taps) {
        MusicCatalogActivity cat = catalogue(home);
        for (String t : taps)
            if (t == null) click(cat, "Play all");
            else tap(cat.findViewById(R.id.rvMusic), t);
        // Hands the catalogue's result code and intent to the home screen, which then starts or
        // signals the player.
        shadowOf(home).receiveResult(asked.intent, shadowOf(cat).getResultCode(), shadowOf(cat).getResultIntent());
        idle();
    }

    /** The player's broadcasts as "ACTION title"; each carries "position". */
    List<String> states() {
        List<String> l = new ArrayList<>();
        // getBroadcastIntents lists every broadcast the application sent in this test, in order,
        // so the last entry is the newest state.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().contains("audioplayer.ACTION")) {
                assertTrue(sent.hasExtra("position"));
                // Everything up to "ACTION_" is cut off, so an action ending in ACTION_NEXT with
                // track Road reads "NEXT Road".
                l.add(sent.getAction().replaceAll(".*ACTION_", "") + " " + ((Audio) sent.getSerializableExtra("activeAudio")).getTitle());
            }
        return l;
    }

    /**
     * Throws IndexOutOfBoundsException while no player broadcast has been sent.
     */
    String state() {
        List<String> l = states();
        return l.get(l.size() - 1);
    }

    /**
     * getCreatedFromResId gives the drawable's resource id, so tests compare it with R.drawable
     * values.
     */
    static int icon(Activity home) {
        return shadowOf(((ImageView) home.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void catalogueListsArtistsAlbumsTracksAndReturnsTappedTrack() {
        library();
        MusicCatalogActivity cat = catalogue(home());
        RecyclerView rv = cat.findViewById(R.id.rvMusic);
        assertEquals("Artists", cat.getTitle());
        // Counts come from Store's grouping: Aria has Night and Hero with three tracks, and Kino
        // has one.
        assertEquals("[Aria Albums: 2 Tracks: 3, Kino Albums: 1 Tracks: 1]", rows(rv).toString());
        tap(rv, "Aria");
        assertEquals("Aria", cat.getTitle());
        assertEquals("[Hero, Night]", rows(rv).toString());
        tap(rv, "Night");
        assertEquals("Night", cat.getTitle());
        // 185000 and 200000 ms show as 3:05 and 3:20. Ride, track 1, comes before Road even though
        // Road has the lower id.
        assertEquals("[Ride 3:05, Road 3:20]", rows(rv).toString());
        click(cat, "Navigate up");
        assertEquals("[Hero, Night]", rows(rv).toString());
        click(cat, "Navigate up");
        assertEquals("[Aria Albums: 2 Tracks: 3, Kino Albums: 1 Tracks: 1]", rows(rv).toString());
        tap(rv, "Kino");
        tap(rv, "Star");
        tap(rv, "Blood");
        // Choosing a track saves all four library tracks as the play list, and the result gives
        // Blood's place in it, 3.
        assertEquals(4, new SQLManager().loadPlayList(cat).size());
        assertEquals(Activity.RESULT_OK, shadowOf(cat).getResultCode());
        assertEquals(3, shadowOf(cat).getResultIntent().getIntExtra("audioIndex", -9));
    }

    ServiceController<MediaPlayerService> player() {
        ServiceController<MediaPlayerService> player = Robolectric.buildService(MediaPlayerService.class).create();
        // The binder from onBind is registered for the service's component, so the home screen's
        // bindService connects to this controller's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), player.get().onBind(null));
        // Clears the starts recorded so far, so the next getNextStartedService returns a start
        // made after this point.
        shadowOf(app).clearStartedServices();
        return player;
    }

    void command(ServiceController<MediaPlayerService> player, String action) {
        // Each command reuses start id 1, and the action alone selects what the player does.
        player.withIntent(new Intent(app, MediaPlayerService.class).setAction(action)).startCommand(0, 1);
        idle();
    }

    @Test
    public void playerPlaysChosenTrackAnswersControlsAndHomeIconFollows() {
        library();
        MainActivityObsolete home = home();
        ServiceController<MediaPlayerService> player = player();
        pick(home, "Aria", "Night", "Road");
        Intent start = shadowOf(app).getNextStartedService(); // then the same intent for bindService
        shadowOf(app).clearStartedServices();
        // Road is index 1 in the library order.
        assertEquals(1, start.getIntExtra("audioIndex", -9));
        // Robolectric only records the start, so the recorded intent is run on the player here.
        player.withIntent(start).startCommand(0, 1);
        idle();
        assertEquals("NEXT Road", state());
        assertEquals(R.drawable.ic_pause, icon(home));
        command(player, MediaPlayerService.ACTION_NEXT);
        assertEquals("NEXT Hero", state());
        command(player, MediaPlayerService.ACTION_PREVIOUS);
        assertEquals("PREVIOUS Road", state());
        command(player, MediaPlayerService.ACTION_PAUSE);
        assertEquals("PAUSE Road", state());
        assertEquals(R.drawable.ic_av_play_arrow, icon(home));
        command(player, MediaPlayerService.ACTION_PLAY);
        assertEquals("PLAY Road", state());
        assertEquals(R.drawable.ic_pause, icon(home));
        // bound now: a new choice reaches the running player as the PlayNewAudio broadcast
        pick(home, "Kino", "Star", "Blood");
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        assertEquals("NEXT Blood", state());
    }

    /** The next activity of class c that a started. */
    static Intent started(Activity a, Class<?> c) {
        // Consumes recorded starts until one matches c, so starts of other classes before it are
        // lost. If none matches, it throws AssertionError.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        throw new AssertionError("not started: " + c);
    }

    VideoActivity chooseVideo(MainActivityObsolete home, Uri clip) {
        home.findViewById(R.id.btnVideo).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("video/*", asked.intent.getType());
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(clip));
        return Robolectric.buildActivity(VideoActivity.class, started(home, VideoActivity.class)).setup().get();
    }

    @Test
    public void videoChosenThroughVideoButtonPlays() {
        Uri clip = Uri.parse("content://media/external/video/media/7");
        ShadowVideoView v = shadowOf((VideoView) chooseVideo(home(), clip).findViewById(R.id.videoView));
        assertEquals(clip.toString(), v.getVideoURIString());
        // START means the VideoView was told to play once the screen was set up.
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
    }

    void install(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // Only a launchable package gets a Main activity answering MAIN with the LAUNCHER
        // category.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, f);
        }
    }

    @Test
    public void chooserListsKnownNavigatorsAndTapOpensOne() {
        install("com.waze", "Waze", true);
        install("ru.yandex.yandexnavi", "Yandex.Navi", true);
        NavigationSelectActivity nav = Robolectric.buildActivity(NavigationSelectActivity.class).setup().get();
        RecyclerView rv = nav.findViewById(R.id.recyclerView);
        assertEquals("[Waze, Yandex.Navi]", rows(rv).toString());
        tap(rv, "Waze");
        // The tap starts the package's launcher activity, pkg + ".Main" as install() made it.
        assertEquals(new ComponentName("com.waze", "com.waze.Main"), shadowOf(nav).getNextStartedActivity().getComponent());
    }

    @Test
    public void videoPausesPlayingMusicFirst() {
        library();
        MainActivityObsolete home = home();
        ServiceController<MediaPlayerService> player = player();
        // Hero is the only track on its album.
        pick(home, "Aria", "Hero", "Hero");
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(app).clearStartedServices();
        idle();
        assertEquals(R.drawable.ic_pause, icon(home));
        chooseVideo(home, Uri.parse("content://media/external/video/media/7"));
        Intent pause = shadowOf(app).getNextStartedService(); // sent through the PendingIntent
        assertEquals(MediaPlayerService.ACTION_PAUSE, pause.getAction());
        player.withIntent(pause).startCommand(0, 2);
        idle();
        assertEquals("PAUSE Hero", state());
        assertEquals(R.drawable.ic_av_play_arrow, icon(home));
    }

    @Test
    public void emptyLibraryListsNoArtistsAndThePlayerStaysSilent() {
        MainActivityObsolete home = home();
        ServiceController<MediaPlayerService> player = player();
        // The null tap presses "Play all" while the store is empty.
        pick(home, (String) null);
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
        // No player broadcast was sent, and the home icon never got a drawable.
        assertEquals("[]", states().toString());
        assertNull(((ImageView) home.findViewById(R.id.imgPlayPause)).getDrawable());
    }

    @Test
    public void chooserLeavesOutOtherAppsAndTellsWhenOneCannotStart() {
        install("com.example.maps", "Other maps", true);
        install("com.navitel", "Navitel", false);
        install("com.waze", "Waze", true);
        NavigationSelectActivity nav = Robolectric.buildActivity(NavigationSelectActivity.class).setup().get();
        RecyclerView rv = nav.findViewById(R.id.recyclerView);
        // Only the third package is listed; the second has no launcher activity.
        assertEquals("[Waze]", rows(rv).toString());
        // Disabling the launcher activity after listing makes the tap's start fail, so the screen
        // starts nothing and shows a dialog instead.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName("com.waze", "com.waze.Main"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        tap(rv, "Waze");
        assertNull(shadowOf(nav).getNextStartedActivity());
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Cannot start this app", notice.getText().toString());
    }

    @Test
    public void playAllInAnAlbumPlaysTheWholeLibraryTrackAfterTrackThenStops() throws Exception {
        // Three 100 ms tracks inserted in an id order (Blood, Road, Ride) that differs from
        // album-and-track order.
        track("Kino", "Star", "Blood", 1, 100);
        track("Aria", "Night", "Road", 2, 100);
        track("Aria", "Night", "Ride", 1, 100);
        MainActivityObsolete home = home();
        ServiceController<MediaPlayerService> player = player();
        // "Play all" inside Star queues the whole library, in the order the broadcasts below show.
        pick(home, "Kino", "Star", null);
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Runs up to 400 steps of 50 ms looper time (20 s in all), each with 5 ms of real sleep,
        // until the last broadcast is a STOP.
        for (int i = 0; i < 400 && !state().startsWith("STOP"); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // ExoPlayer's thread plays by this clock
            Thread.sleep(5);
        }
        // Each track announces NEXT as it begins, and the end of the last track sends STOP, after
        // which the home icon shows play again.
        assertEquals("[NEXT Blood, NEXT Ride, NEXT Road, STOP Road]", states().toString());
        assertEquals(R.drawable.ic_av_play_arrow, icon(home));
    }
}
