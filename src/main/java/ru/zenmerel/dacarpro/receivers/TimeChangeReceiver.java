package ru.zenmerel.dacarpro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Ресивер смены времени: each minute tick, a set time and a new time zone call onTimeChanged().
 * TIME_TICK reaches only receivers registered in code.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    /**
     * Read by Kotlin as TimeChangeReceiver.intentFilter and by Java through getIntentFilter().
     */
    public static IntentFilter intentFilter;
    static {
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    public static IntentFilter getIntentFilter() {
        return intentFilter;
    }

    private OnTimeChangedListener onTimeChangedListener;

    public TimeChangeReceiver(OnTimeChangedListener listener) {
        this.onTimeChangedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onTimeChangedListener != null)
            onTimeChangedListener.onTimeChanged();
    }

    public interface OnTimeChangedListener {
        void onTimeChanged();
    }
}
