package ru.zenmerel.dacarpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import java.util.concurrent.atomic.AtomicBoolean;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android drops a broadcast for a receiver that was unregistered before the broadcast's turn came on the
 * main thread; Robolectric's shadow delivers it anyway, for example to a page that has just paused. This
 * one delivers only to a receiver still registered (named in robolectric.properties).
 */
@Implements(BroadcastReceiver.class)
public class ReceiverDelivery extends ShadowBroadcastReceiver {
    @RealObject
    BroadcastReceiver self;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver == self) {
                super.onReceive(context, intent, abort);
                return;
            }
    }
}
