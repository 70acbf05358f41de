/*
 * Base of the OBD gateway services. Binding returns a Binder whose getService hands back this
 * instance, so a client in the same process can call setContext and startService on it directly.
 * jobsQueue and isRunning are left for subclasses to fill and set.
 */
package ru.zenmerel.dacarpro.io;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bound OBD service: the binder hands the service itself to the activity, which sets its
 * context and starts it.
 */
public abstract class AbstractGatewayService extends Service {
    protected Context ctx;
    /**
     * Set by subclasses; nothing in this class changes it.
     */
    protected boolean isRunning;
    /**
     * Unbounded and thread-safe; queueEmpty reads it without any extra locking.
     */
    protected final BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<>();
    private final IBinder binder = new AbstractGatewayServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setContext(Context c) {
        ctx = c;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean queueEmpty() {
        return jobsQueue.isEmpty();
    }

    public abstract void startService() throws IOException;

    public abstract void stopService();

    public class AbstractGatewayServiceBinder extends Binder {
        public AbstractGatewayService getService() {
            return AbstractGatewayService.this;
        }
    }
}
