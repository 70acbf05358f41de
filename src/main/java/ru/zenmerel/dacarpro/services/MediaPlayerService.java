/*
 * Runs an ExoPlayer over the playlist that SQLManager stores, one track at a time. onStartCommand
 * and the PlayNewAudio receiver both funnel into playAudio, which reloads the list, wraps the
 * index, starts playback and broadcasts the change; pause and play only toggle the player.
 * audioIndex, audioList and status are the shared state, and status gates pause and resume so that
 * repeated commands send no duplicate broadcasts. onCreate must run before any command, since it
 * builds the player and registers the receiver that onDestroy removes.
 */
package ru.zenmerel.dacarpro.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.classes.Audio;
import ru.zenmerel.dacarpro.classes.PlaybackStatus;
import ru.zenmerel.dacarpro.data.SQLManager;

/**
 * Аудиоплеер. Plays the playlist saved by SQLManager.savePlaylist from the index given in the
 * "audioIndex" extra (or the "audioIndex" setting); takes the ACTION_* commands as start intents
 * and PlayNewAudio as a broadcast. Every change is broadcast to MediaPlayerStateReceiver with
 * extras "activeAudio" and "position".
 */
public class MediaPlayerService extends Service {

    public static final String ACTION_PLAY = "ru.zenmerel.cardashboard.audioplayer.ACTION_PLAY";
    public static final String ACTION_PAUSE = "ru.zenmerel.cardashboard.audioplayer.ACTION_PAUSE";
    public static final String ACTION_NEXT = "ru.zenmerel.cardashboard.audioplayer.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "ru.zenmerel.cardashboard.audioplayer.ACTION_PREVIOUS";
    public static final String ACTION_STOP = "ru.zenmerel.cardashboard.valdio.audioplayer.ACTION_STOP";
    public static final String PLAY_NEW_AUDIO = "ru.zenmerel.cardashboard.audioplayer.PlayNewAudio";

    /**
     * LocalBinder adds no members, so a bound client gets only a handle; control still goes
     * through start intents and broadcasts.
     */
    private final IBinder iBinder = new LocalBinder();
    private SimpleExoPlayer player;
    private List<Audio> audioList = new ArrayList<>();
    /**
     * -1 means nothing has played yet; ACTION_PLAY is ignored in that state and falls through to
     * starting from the saved index.
     */
    private int audioIndex = -1;
    private PlaybackStatus status = PlaybackStatus.PAUSED;

    /**
     * Registered in onCreate and unregistered in onDestroy; a missing audioIndex extra starts at
     * track 0.
     */
    private final BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NEXT tells the listeners that the track changed and plays.
            playAudio(intent.getIntExtra("audioIndex", 0), ACTION_NEXT);
        }
    };

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new SimpleExoPlayer.Builder(this).setMediaSourceFactory(
                new DefaultMediaSourceFactory(((TheApp) getApplication()).buildDataSourceFactory(null))).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // At the end of a track the next one plays; after the last one the player stops.
                if (state == Player.STATE_ENDED) {
                    // Checks against the list as last loaded, so the end of the final track stops
                    // instead of wrapping to the first, unlike ACTION_NEXT.
                    if (audioIndex + 1 < audioList.size()) {
                        playAudio(audioIndex + 1, ACTION_NEXT);
                    } else {
                        status = PlaybackStatus.PAUSED;
                        sendState(ACTION_STOP);
                    }
                }
            }
        });
        registerReceiver(playNewAudio, new IntentFilter(PLAY_NEW_AUDIO));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, reaches the default branch below.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PAUSE.equals(action)) {
            // Pausing only when PLAYING stops a second pause from sending another broadcast.
            if (status == PlaybackStatus.PLAYING) {
                player.pause();
                status = PlaybackStatus.PAUSED;
                sendState(ACTION_PAUSE);
            }
        } else if (ACTION_NEXT.equals(action)) {
            playAudio(audioIndex + 1, ACTION_NEXT);
        } else if (ACTION_PREVIOUS.equals(action)) {
            playAudio(audioIndex - 1, ACTION_PREVIOUS);
        } else if (ACTION_PLAY.equals(action) && audioIndex >= 0) {
            if (status == PlaybackStatus.PAUSED) {
                player.play();
                status = PlaybackStatus.PLAYING;
                sendState(ACTION_PLAY);
            }
        } else {
            // An explicit audioIndex extra wins; otherwise the index stored in settings, default
            // 0, is used.
            int index = intent != null && intent.hasExtra("audioIndex")
                    ? intent.getIntExtra("audioIndex", 0)
                    : new SQLManager().getSetting("audioIndex", 0, this);
            playAudio(index, ACTION_NEXT);
        }
        // With START_NOT_STICKY, if the system kills the service, it is not recreated until
        // another start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays track index of the saved playlist, read anew since MusicCatalogActivity may have
     * replaced it; next and previous wrap around the ends. change is the action broadcast.
     */
    private void playAudio(int index, String change) {
        audioList = new SQLManager().loadPlayList(this);
        if (audioList.isEmpty())
            return;
        // The double modulo keeps negative indexes in range: with 5 tracks, -1 becomes 4 and 5
        // becomes 0.
        audioIndex = (index % audioList.size() + audioList.size()) % audioList.size();
        player.setMediaItem(MediaItem.fromUri(audioList.get(audioIndex).getData()));
        player.prepare();
        player.play();
        status = PlaybackStatus.PLAYING;
        sendState(change);
    }

    private void sendState(String action) {
        Intent intent = new Intent(action);
        // Sends null before anything has played or after a reload left the list empty, so
        // receivers must accept a missing track.
        intent.putExtra("activeAudio", audioIndex >= 0 && audioIndex < audioList.size() ? audioList.get(audioIndex) : null);
        // The position comes from ExoPlayer in milliseconds and is narrowed to int.
        intent.putExtra("position", (int) player.getCurrentPosition());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first so that no PlayNewAudio broadcast arrives after release(), which
        // would touch a released player.
        unregisterReceiver(playNewAudio);
        player.release();
        super.onDestroy();
    }
}
