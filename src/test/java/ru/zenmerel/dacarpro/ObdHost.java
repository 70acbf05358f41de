package ru.zenmerel.dacarpro;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import java.util.function.BooleanSupplier;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;
import stubs.Elm327Server;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device around the app, for tests that use the OBD link: the car (ELM327 stand-in), the service host. */
abstract class ObdHost {
    final Application ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    Elm327Server car;
    ServiceController<ObdGatewayService> svc;
    int startId;

    @Before
    public void device() {
        // a device always holds the battery's sticky broadcast (MainActivity's footer reads it)
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // a fresh process: the statistics clock and mileage that all status receivers share start now
        ReflectionHelpers.setStaticField(ODBServiceStatusReceiver.class, "lastUpdateTime", System.currentTimeMillis());
        ReflectionHelpers.setStaticField(ODBServiceStatusReceiver.class, "lastMileage", -1f);
    }

    @After
    public void tearDown() throws Exception {
        if (car != null) car.close();
        if (svc != null) svc.destroy();
    }

    /**
     * Hands the intents started for the OBD service (by the app, and by the service to itself) to
     * one service instance in their order, as Android does, until done or 20 s.
     */
    void pump(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(ctx).getNextStartedService();
            if (next == null) Thread.sleep(5);
            else if (next.getComponent() != null // the billing helper's bind has none
                    && next.getComponent().getClassName().equals(ObdGatewayService.class.getName())) {
                if (svc == null) svc = Robolectric.buildService(ObdGatewayService.class).create();
                svc.withIntent(next).startCommand(0, ++startId);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    void wifi(int port) {
        prefs.edit().putString("connection_type_selector", "WiFi").putString("ip_addr", "localhost")
                .putString("port", "" + port).commit();
    }

    void send(String action, String... extra) {
        Intent i = new Intent(ctx, ObdGatewayService.class).setAction(action);
        ctx.startService(extra.length > 0 ? i.putExtra(extra[0], extra[1]) : i);
    }
}
