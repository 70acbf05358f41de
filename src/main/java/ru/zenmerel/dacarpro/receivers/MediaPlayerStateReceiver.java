/*
 * Relays audio player broadcasts to one listener. The static filter lists the six actions this
 * receiver is meant to be registered for. For each intent, it reads the current track and position
 * from the extras and maps the action to the matching callback. Next and previous are both
 * reported as a track change followed by play.
 */
package ru.zenmerel.dacarpro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Objects;

import ru.zenmerel.dacarpro.classes.Audio;

/**
 * Аудио ресивер состояния плеера.
 */

public class MediaPlayerStateReceiver extends BroadcastReceiver {

    /**
     * Public and static so a registering component can pass it along with a new receiver; two of
     * its actions use a different name prefix, and the switch below matches those exact strings.
     */
    public static IntentFilter mediaPlayerServiceIntentFilter;
    static {
        // Инициируем список доступных интентов для аудиоплеера
        mediaPlayerServiceIntentFilter = new IntentFilter();
        mediaPlayerServiceIntentFilter.addAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PAUSE");
        mediaPlayerServiceIntentFilter.addAction("ru.zenmerel.cardashboard.audioplayer.ACTION_NEXT");
        mediaPlayerServiceIntentFilter.addAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PREVIOUS");
        mediaPlayerServiceIntentFilter.addAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PLAY");
        mediaPlayerServiceIntentFilter.addAction("ru.zenmerel.cardashboard.valdio.audioplayer.ACTION_PROGRESS");
        mediaPlayerServiceIntentFilter.addAction("ru.zenmerel.cardashboard.valdio.audioplayer.ACTION_STOP");
    }

    private OnMediaPlayerStateChangedListener onMediaPlayerStateChangedListener;

    public MediaPlayerStateReceiver(OnMediaPlayerStateChangedListener listener) {
        this.onMediaPlayerStateChangedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio activeAudio = null;
        int position = 0;

        // Objects.requireNonNull throws NullPointerException when the intent carries no extras;
        // activeAudio stays null when the activeAudio entry is absent or null.
        if (Objects.requireNonNull(intent.getExtras()).getSerializable("activeAudio") != null) {
            activeAudio = (Audio) intent.getExtras().getSerializable("activeAudio");
        }

        // The position defaults to 0 when the extra is missing.
        position = intent.getIntExtra("position", 0);

        // With no listener, the extras are still read but nothing is dispatched.
        if (onMediaPlayerStateChangedListener != null) {
            // An intent with no action throws here, and an action outside the six cases is ignored
            // without a callback.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "ru.zenmerel.cardashboard.audioplayer.ACTION_PLAY":
                    onMediaPlayerStateChangedListener.onMediaPlayerPlay();
                    break;
                case "ru.zenmerel.cardashboard.audioplayer.ACTION_PAUSE":
                    onMediaPlayerStateChangedListener.onMediaPlayerPaused();
                    break;
                case "ru.zenmerel.cardashboard.valdio.audioplayer.ACTION_PROGRESS":
                    onMediaPlayerStateChangedListener.onMediaProgress(activeAudio, position);
                    break;
                // Next and previous share this branch, which reports the new track first and then
                // signals that playback is running.
                case "ru.zenmerel.cardashboard.audioplayer.ACTION_NEXT":
                case "ru.zenmerel.cardashboard.audioplayer.ACTION_PREVIOUS":
                    onMediaPlayerStateChangedListener.onMediaPlayerAudioChanged(activeAudio);
                    onMediaPlayerStateChangedListener.onMediaPlayerPlay();
                    break;
                case "ru.zenmerel.cardashboard.valdio.audioplayer.ACTION_STOP":
                    onMediaPlayerStateChangedListener.onMediaPlayerStop();
                    break;
            }
        }
    }

    /**
     * Листенер изменении состояния аудиоплеера
     */
    public interface OnMediaPlayerStateChangedListener {
        void onMediaPlayerPlay();                                       //Трек воспроизволится
        void onMediaPlayerPaused();                                     //Трек поставлен на паузу
        void onMediaPlayerStop();                                       //Трек остановлен
        void onMediaProgress(Audio activeAudio, int currentPosition);   //Прогресс воспроизведения
        void onMediaPlayerAudioChanged(Audio activeAudio);              //Аудиофайл изменен
    }
}
