/*
 * Runs an OBD-II session over Bluetooth or a TCP socket, driven by intents that open or close the
 * link, queue command jobs, pick the command set for the screen in view and trigger queue drains.
 * start reads preferences and opens the link, then startObdConnection queues reset and setup jobs
 * and drains them. executeQueue runs each new job on the open socket's streams and broadcasts its
 * outcome. While loading is on, it refills the queue through loadJobs and asks the service for the
 * next drain. stop clears the queue, marks the link down and closes any socket, and the next drain
 * then sends no further intent.
 */
package ru.zenmerel.dacarpro.io;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.libextension.obd.commands.SpeedCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.MassAirFlowCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.engine.RPMCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.fuel.ConsumptionRateCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.pressure.IntakeManifoldPressureCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.EchoOffCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.LineFeedOffCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.ObdRawCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.ObdResetCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.SelectProtocolCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.TimeoutCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.temperature.AirIntakeTemperatureCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.temperature.AmbientAirTemperatureCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import ru.zenmerel.dacarpro.libextension.obd.enums.ObdProtocols;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.UnsupportedCommandException;

/**
 * Runs as an IntentService, so intents are handled one at a time on a single worker thread and
 * state is kept in fields between them. Polling is a chain of intents: each drain of the queue
 * ends by sending ACTION_EXECUTE_QUEUE back to this service, unless one is already pending.
 */
public class ObdGatewayService extends IntentService {
    /* service start stop methods */
    public static final String ACTION_RESTART = "ru.zenmerel.cardashboard.io.ACTION_RESTART";
    public static final String ACTION_ADD_COMMAND = "ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND";
    public static final String ACTION_ADD_RAW_CMD = "ru.zenmerel.cardashboard.io.ACTION_ADD_RAW_CMD";
    public static final String ACTION_EXECUTE_QUEUE = "ru.zenmerel.cardashboard.io.ACTION_EXECUTE_QUEUE";
    public static final String ACTION_CLEAR_QUEUE = "ru.zenmerel.cardashboard.io.ACTION_CLEAR_QUEUE";
    public static final String ACTION_STOP = "ru.zenmerel.cardashboard.io.ACTION_STOP";

    /**
     * The two load actions toggle isLoad, which decides whether each drain refills the queue
     * through loadJobs. ACTION_SET_ACTIVITY carries an "activity" extra that picks the per-screen
     * command list.
     */
    public static final String ACTION_START_LOAD = "ru.zenmerel.cardashboard.io.ACTION_START_LOAD";
    public static final String ACTION_STOP_LOAD = "ru.zenmerel.cardashboard.io.ACTION_STOP_LOAD";
    public static final String ACTION_SET_ACTIVITY = "ru.zenmerel.cardashboard.io.ACTION_SET_ACTIVITY";

    /* service status */
    public static final String SERVICE_STARTED = "ru.zenmerel.cardashboard.io.SERVICE_STARTED";
    public static final String SERVICE_STOPPED = "ru.zenmerel.cardashboard.io.SERVICE_STOPPED";

    /**
     * Result broadcasts carry the extras cmdId, cmdResult, cmdResultUnit, cmdFormattedResult and
     * fcrMethod, while not-supported broadcasts carry only cmdId.
     */
    public static final String SERVICE_JOB_RESULT = "ru.zenmerel.cardashboard.io.SERVICE_JOB_RESULT";
    public static final String SERVICE_ERROR = "ru.zenmerel.cardashboard.io.SERVICE_ERROR";
    public static final String SERVICE_JOB_NOT_SUPPORTED = "ru.zenmerel.cardashboard.io.SERVICE_JOB_NOT_SUPPORTED";

    public static final String STATISTIC_REFRESH = "ru.zenmerel.cardashboard.io.STATISTIC_REFRESH";

    /**
     * A receiver registered with this filter gets every status, result and not-supported broadcast
     * this service sends.
     */
    public static IntentFilter statusFilter = new IntentFilter();

    static {
        statusFilter.addAction(SERVICE_STARTED);
        statusFilter.addAction(SERVICE_STOPPED);
        statusFilter.addAction(SERVICE_ERROR);
        statusFilter.addAction(SERVICE_JOB_RESULT);
        statusFilter.addAction(SERVICE_JOB_NOT_SUPPORTED);
        statusFilter.addAction(STATISTIC_REFRESH);
    }

    private static final String TAG = ObdGatewayService.class.getName();
    /**
     * Assigned in start and read by startObdConnection, so it is null until start has run.
     */
    SharedPreferences prefs;
    private BluetoothDevice dev = null;
    private BluetoothSocket bSock = null;
    private Socket iSock = null;
    /**
     * Picks the socket that executeQueue uses: iSock when true, bSock otherwise.
     */
    private boolean isWifi = false;
    /**
     * Screen name sent with ACTION_SET_ACTIVITY, or empty when the extra was missing.
     */
    private String activityShown = "";
    /**
     * Read from "pref_fcr_method". 0 or 1 makes loadJobs queue mass air flow, 2 queues RPM,
     * manifold pressure and intake temperature, and any other value queues none of these. It is
     * also copied into every result broadcast.
     */
    private int fcrMethod = 0;
    /**
     * AvailableCommandNames ordinals for the current screen. loadJobs queues one job per distinct
     * id, and null leaves only the fixed jobs.
     */
    List<Integer> cmdList = null;

    /**
     * Incremented by one for each queued job to give its id. It is reset to 0 after the setup jobs
     * are queued, so the first polling job is again numbered 1.
     */
    protected Long queueCounter = 0L;
    /**
     * Unbounded, so put never waits for room. Every call to it in this file runs on the single
     * worker thread, so the emptiness check before take cannot race.
     */
    protected BlockingQueue<ObdCommandJob> jobsQueue =
            new LinkedBlockingQueue<>();

    //status flag
    boolean isRunning;
    /**
     * Set on a successful restart and by ACTION_START_LOAD, and cleared by ACTION_STOP_LOAD.
     */
    boolean isLoad;
    // An ACTION_EXECUTE_QUEUE intent is on its way; a restart meanwhile goes on with its chain.
    boolean executePending;

    public ObdGatewayService() {
        super("ObdGatewayService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with no intent or no action are ignored.
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null) return;
        // This local shadows the field, so each screen case assigns this.cmdList explicitly.
        List<Integer> cmdList;

        switch (action) {
            // Stopping first closes any open socket and empties the queue before reconnecting. If
            // start fails it has already broadcast SERVICE_ERROR and stopped, and isLoad is left
            // unchanged.
            case ACTION_RESTART:
                if (isRunning())
                    stop();
                try {
                    start();
                    // Set only after start returns, and start has already run the setup drain.
                    // Polling jobs therefore first appear when the drain started by the
                    // ACTION_EXECUTE_QUEUE intent calls loadJobs, and they run on the drain after
                    // that.
                    isLoad = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_CLEAR_QUEUE:
                clearQueue();
                break;
            // Any exception from the lookup or from building the job is printed, and nothing is
            // queued.
            case ACTION_ADD_COMMAND:
                try {
                    String cmdId = intent.getStringExtra("cmdId");
                    queueJob(new ObdCommandJob(Utils.getCommandOnId(cmdId)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_EXECUTE_QUEUE:
                // Cleared before draining so that the end of this drain may send the next intent,
                // which keeps at most one chained intent outstanding.
                executePending = false;
                try {
                    executeQueue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The "cmd" extra is queued as-is and is sent when the next drain runs.
            case ACTION_ADD_RAW_CMD:    //test raw command
                try {
                    String cmd = intent.getStringExtra("cmd");
                    queueJob(new ObdCommandJob(new ObdRawCommand(cmd)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_START_LOAD:
                isLoad = true;
                break;
            case ACTION_STOP_LOAD:
                isLoad = false;
                break;
            case ACTION_SET_ACTIVITY:
                // A missing extra gives an empty name, which matches no screen below, so cmdList
                // becomes null.
                if (intent.hasExtra("activity"))
                    activityShown = intent.getStringExtra("activity");
                else activityShown = "";

                int indParam;
                switch (activityShown) {
                    case "SystemsActivity":
                        indParam = 1;
                        break;
                    case "DriveActivity":
                        indParam = 0;
                        break;
                    case "MainActivityObsolete":
                        indParam = 2;
                        break;
                    default:
                        indParam = -1;
                        break;
                }

                switch (indParam) {
                    case 0:     //DriveActivity
                        queueJob(new ObdCommandJob(new RPMCommand()));	//for run first
                        cmdList = new SQLManager().getDriveParameters(this);
                        this.cmdList = cmdList;
                        break;
                    case 1:     //SystemsActivity
                        // The engine, fuel and general lists are appended to the list returned here.
                        // Ids repeated across the lists are skipped in loadJobs.
                        cmdList = new SQLManager().loadOdbButtonsAuto(this);
                        List<Integer> cmdEngine = new SQLManager().loadOdbButtonsEngine(this);
                        cmdList.addAll(cmdEngine);
                        List<Integer> cmdFuel = new SQLManager().loadOdbButtonsFuel(this);
                        cmdList.addAll(cmdFuel);
                        cmdList.addAll(new SQLManager().loadOdbButtonsGeneral(this));
                        this.cmdList = cmdList;
                        break;
                    case 2:     //MainActivityObsolete: the OBD page's tiles, RPM gauge and fuel level
                        cmdList = new SQLManager().loadOdbButtonsGeneral(this);
                        // Ordinals are stored so that loadJobs can map them back through
                        // values()[cmd].
                        cmdList.add(AvailableCommandNames.ENGINE_RPM.ordinal());
                        cmdList.add(AvailableCommandNames.FUEL_LEVEL.ordinal());
                        this.cmdList = cmdList;
                        break;
                    default:
                        this.cmdList = null;
                }

        }
    }

    /**
     * Each failure path broadcasts SERVICE_ERROR, calls stop and throws a plain IOException: no
     * device chosen, a failed Bluetooth connect, an unresolvable address or a refused socket.
     */
    public void start() throws IOException {
        Log.d(TAG, "Starting service..");
        // get the remote Bluetooth device
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fcrMethod = Integer.valueOf(prefs.getString("pref_fcr_method", "0"));
        // TCP is used only when the preference is exactly "WiFi", and any other value falls back
        // to Bluetooth.
        isWifi = prefs.getString("connection_type_selector", "Bluetooth").equals("WiFi");

        Log.d(TAG, "Connection via " + (isWifi ? "WIFI" : "Bluetooth"));

        if (!isWifi) {
            final String remoteDevice = prefs.getString("bluetooth_list_preference", null);
            if (remoteDevice == null || "".equals(remoteDevice)) {
                Log.e(TAG, "No Bluetooth device has been selected.");
                sendStatus(SERVICE_ERROR);
                stop();
                throw new IOException();
            } else {
                final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                dev = btAdapter.getRemoteDevice(remoteDevice);

                /*
                 * Establish Bluetooth connection
                 */

                //Bluetooth device is not always discovered, even when in range
                //cancelling discovery as it may slow down connection
                Log.d(TAG, "Stopping Bluetooth discovery.");
                //noinspection MissingPermission
                btAdapter.cancelDiscovery();
                // Any exception from the setup, including an invalid protocol preference, is
                // reported as a connection error.
                try {
                    startObdConnection();
                } catch (Exception e) {
                    Log.e(TAG, "There was an error while establishing connection. -> " + e.getMessage());
                    // in case of failure, stop this service.
                    sendStatus(SERVICE_ERROR);
                    stop();
                    throw new IOException();
                }
            }
        } else {
            String ipAddr = prefs.getString("ip_addr", "127.0.0.1");
            int port = Integer.parseInt(prefs.getString("port", "80"));

            try {
                // An address that does not resolve is reported like a failed connection.
                InetAddress odbAddr = InetAddress.getByName(ipAddr);

                Log.d(TAG, "IP: " + odbAddr + " port: " + port);

                // This constructor connects immediately and blocks the worker thread until it
                // succeeds or throws.
                iSock = new Socket(odbAddr, port);
                startObdConnection();
            } catch (Exception e) {
                Log.e(TAG, "There was an error while establishing connection. -> " + e.getMessage());
                // in case of failure, stop this service.
                sendStatus(SERVICE_ERROR);
                stop();
                throw new IOException();
            }
        }
    }

    /**
     * Start and configure the connection to the OBD interface.
     *
     * @throws IOException
     */
    private void startObdConnection() throws IOException {
        Log.d(TAG, "Starting OBD connection..");
        // Stays false until the link is up, then is set true before the setup jobs are queued,
        // because executeQueue only runs while it is true.
        isRunning = false;

        try {
            //it does not work for WIFI connection and must be skipped for it
            if (!isWifi)
                bSock = BluetoothManager.connect(dev);
        } catch (Exception e) {
            sendStatus(SERVICE_ERROR);
            Log.e(TAG, "There was an error while establishing Bluetooth connection. Stopping app..", e);
            stop();
            throw new IOException();
        }
        isRunning = true;

        // Receivers hear SERVICE_STARTED before any setup command has been sent.
        sendStatus(SERVICE_STARTED);

        // Jobs are only queued here, and nothing reaches the adapter until executeQueue runs at
        // the end.
        Log.d(TAG, "Queueing jobs for connection configuration..");
        queueJob(new ObdCommandJob(new ObdResetCommand()));

        //Below is to give the adapter enough time to reset before sending the commands, otherwise the first startup commands could be ignored.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If set, each non-blank line is trimmed and sent as a raw command in place of the whole
        // default sequence, with the reset still first. For example, "ATZ\n\n ATSP0 " queues "ATZ"
        // and "ATSP0".
        String commandStr = prefs.getString("obd_init_commands", "");

        if (!TextUtils.isEmpty(commandStr)) {
            String[] commands = commandStr.split("\n");
            for (String c : commands) {
                if (!TextUtils.isEmpty(c.trim()))
                    queueJob(new ObdCommandJob(new ObdRawCommand(c.trim())));
            }
        } else {
            String protocol = prefs.getString("obd_protocol_preference", "AUTO");
            // The preference must name an ObdProtocols constant exactly, or valueOf throws
            // IllegalArgumentException, which start reports as a connection error.
            queueJob(new ObdCommandJob(new SelectProtocolCommand(ObdProtocols.valueOf(protocol))));

            queueJob(new ObdCommandJob(new AmbientAirTemperatureCommand()));

            queueJob(new ObdCommandJob(new EchoOffCommand()));

            // echo off is sent a second time
            queueJob(new ObdCommandJob(new EchoOffCommand()));

            queueJob(new ObdCommandJob(new LineFeedOffCommand()));

            queueJob(new ObdCommandJob(new TimeoutCommand(62)));
        }

        queueCounter = 0L;
        Log.d(TAG, "Initialization jobs queued.");
        // Runs the setup jobs synchronously on this thread, then starts the drain chain.
        executeQueue();
    }

    /**
     * Maps the command's name back to its id with Utils.LookUpCommand so that receivers can match
     * the broadcast to a command.
     */
    private void sendNotSupported(ObdCommandJob job) {
        String cmdId = Utils.LookUpCommand(job.getCommand().getName());
        Intent intent = new Intent(SERVICE_JOB_NOT_SUPPORTED);
        intent.putExtra("cmdId", cmdId);
        sendBroadcast(intent);
    }

    private void sendResult(ObdCommandJob job) {

        // Called for every job that was taken, whatever its state, so a failed job yields a
        // not-supported broadcast followed by this one.
        String cmdResult = job.getCommand().getCalculatedResult();
        String cmdFormattedResult = job.getCommand().getFormattedResult();
        String cmdResultUnit = job.getCommand().getResultUnit();
        String cmdId = Utils.LookUpCommand(job.getCommand().getName());

        Log.d(TAG, "stateUpdate : " + job.getCommand().getName() + " = " + cmdResult + " id= " + cmdId);

        Intent intent = new Intent(SERVICE_JOB_RESULT);
        intent.putExtra("cmdId", cmdId);
        intent.putExtra("cmdResult", cmdResult);
        intent.putExtra("cmdResultUnit", cmdResultUnit);
        intent.putExtra("cmdFormattedResult", cmdFormattedResult);
        intent.putExtra("fcrMethod", fcrMethod);

        sendBroadcast(intent);
    }

    private void sendStatus(String status) {
        Intent intent = new Intent(status);
        sendBroadcast(intent);
    }

    /**
     * Does nothing unless running. It queues, in order, speed, the fuel-rate inputs for fcrMethod,
     * consumption rate, RPM for the drive screen and then the screen list. Only the screen list is
     * de-duplicated, by enum name: for example, [3, 5, 3] queues ids 3 and 5 once each.
     */
    public void loadJobs() {
        Log.d(TAG, "loadJobs for activity " + activityShown);
        if (isRunning()) {
            // add jobs depending on which activity is in view.
            queueJob(new ObdCommandJob(new SpeedCommand()));
            switch (fcrMethod) {
                case 0:
                case 1:
                    queueJob(new ObdCommandJob(new MassAirFlowCommand()));
                    break;
                case 2:
                    queueJob(new ObdCommandJob(new RPMCommand()));
                    queueJob(new ObdCommandJob(new IntakeManifoldPressureCommand()));
                    queueJob(new ObdCommandJob(new AirIntakeTemperatureCommand()));
                    break;
            }
            // get fuel.
            queueJob(new ObdCommandJob(new ConsumptionRateCommand()));

            if (activityShown.equals("DriveActivity")) {
                queueJob(new ObdCommandJob(new RPMCommand()));	//for run first
            }

            List<String> commands = new ArrayList<>();
            if (cmdList != null) {
                for (int cmd : cmdList) {
                    // Each id must be a valid ordinal of AvailableCommandNames, or the array index
                    // throws.
                    String command = AvailableCommandNames.values()[cmd].toString();
                    if (!commands.contains(command)) {
                        queueJob(new ObdCommandJob(Utils.getCommandOnId(command)));
                        commands.add(command);
                        Log.d(TAG, "queueJob = " + cmd);
                    }
                }
            }
        }
    }

    /**
     * Add a ObdCommandJob to a queue.
     *
     * @param job
     */
    public void queueJob(ObdCommandJob job) {
        queueCounter++;
        job.setId(queueCounter);
        try {
            jobsQueue.put(job);
        } catch (InterruptedException e) {
            // On an unbounded queue, put can fail only through interruption. The job is then
            // marked QUEUE_ERROR and is not queued.
            job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
        }
    }

    /**
     * Check if nothing is in the queue.
     *
     * @return true if queue is empty.
     */
    public boolean queueEmpty() {
        return jobsQueue.isEmpty();
    }

    /**
     * Executes the queue. Unroll queue of jobs and execute it before
     */
    protected void executeQueue() {
        // Ends when the queue is empty or stop has cleared isRunning, so take never waits here.
        while (!queueEmpty() && isRunning()) {
            ObdCommandJob job = null;
            try {
                job = jobsQueue.take();

                // Only NEW jobs are run, but any other job taken is still broadcast through
                // sendResult below.
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NEW)) {
                    job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
                    if (isWifi) {
                        // Socket.isConnected stays true after close. A closed socket therefore
                        // surfaces as an IOException from getInputStream or run, which the catch
                        // below handles.
                        if (iSock.isConnected())
                            job.getCommand().run(iSock.getInputStream(), iSock.getOutputStream());
                        else
                            job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                    } else {
                        if (bSock.isConnected())
                            job.getCommand().run(bSock.getInputStream(), bSock.getOutputStream());
                        else
                            job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                    }
                }
            } catch (InterruptedException i) {
                // The interrupt flag is restored, and the loop goes on while jobs remain.
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException u) {
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
                }
                if (job != null) {
                    sendNotSupported(job);
                }
            } catch (IOException io) {
                // The job is never null here, because an IOException can only come after take has
                // returned. A "Broken pipe" message gives BROKEN_PIPE, and any other message gives
                // EXECUTION_ERROR.
                if (io.getMessage() != null && io.getMessage().contains("Broken pipe"))
                    job.setState(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE);
                else
                    job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                sendNotSupported(job);
            } catch (Exception e) {
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                }
                if (job != null) {
                    sendNotSupported(job);
                }
            }

            if (job != null) {
                sendResult(job);
            }
        }
        // Jobs added by loadJobs run on the next drain, not on this one. Once stop has run, no
        // further intent is sent and the chain ends.
        if (isRunning()) {
            if (isLoad) loadJobs();
            if (!executePending) {
                executePending = true;
                Intent intent = new Intent(this, ObdGatewayService.class);
                intent.setAction(ACTION_EXECUTE_QUEUE);
                startService(intent);
            }
        }
    }

    /**
     * Drops queued jobs but leaves the connection and isLoad untouched, so the next drain refills
     * the queue if loading is on.
     */
    private void clearQueue() {
        jobsQueue.clear();

    }

    /**
     * Stop OBD connection and queue processing.
     */
    public void stop() {
        // Sockets that were never opened are null and are skipped. With the queue emptied and
        // isRunning false, the next drain runs no job and sends no intent.
        Log.d(TAG, "Stopping service..");

        jobsQueue.clear();
        isRunning = false;

        if (bSock != null)
            // close socket
            try {
                bSock.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        if (iSock != null)
            // close socket
            try {
                iSock.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

        // Also sent on each failure path in start, right after SERVICE_ERROR.
        sendStatus(SERVICE_STOPPED);
    }

    /**
     * Are we running?
     */
    public boolean isRunning() {
        return isRunning;
    }
}
