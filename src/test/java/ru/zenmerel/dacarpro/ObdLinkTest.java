package ru.zenmerel.dacarpro;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import ru.zenmerel.dacarpro.activities.MainActivity;
import ru.zenmerel.dacarpro.activities.SettingsActivity;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.commands.*;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.TroubleCodesCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.AvailablePidsCommand_01_20;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import ru.zenmerel.dacarpro.libextension.obd.exceptions.*;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;
import stubs.Elm327Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The OBD link: MainActivity, ObdGatewayService, the commands, over the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest extends ObdHost {
    /**
     * Kept so that a second bridge call can close the first connection before it opens its own.
     */
    Socket link; // the Bluetooth bridge's connection to the stand-in
    /** Result ids in arrival order ("!" + id when not supported), statuses; last formatted result per id. */
    final List<String> ids = new ArrayList<>();
    /**
     * Read by the tests by id, so it holds only the latest formatted value per id. ids is what
     * shows how many results arrived and in what order.
     */
    final Map<String, String> got = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        File f = File.createTempFile("car", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), ("ecus=7E8,7E9\ndtc=P0301,P0420\nvin=W0L0SDL6848123456\ncalid=55562135AB\ncvn=1A2B3C4D\n"
                + "ecuname=ECM-EngineControl\nobd=6\nrpm=1726\nspeed=63\ncoolant=88\nmaf=12.5\nintake=24\nmap=38\n"
                + "fuelrate=2.3\nload=40\nthrottle=20\nfuellevel=60\nruntime=1260\nvoltage=14.1\nambient=-2\n"
                + "distcleared=412\ndistmil=7\nwarmups=12\nrailpressure=3500\nlambda=0.9\ncat1=420.5\ncat2=380\n"
                + "absload=60\neqratio=1\naccd=20\nacce=40\nfueltype=1\n").getBytes("UTF-8"));
        // Every test connects through car.getPort(). car.set changes a value while the link runs,
        // and ObdHost.tearDown closes the server.
        car = Elm327Server.start(f.getPath(), 0);
    }


    /** Pumps until n more results with this id arrive. */
    void pumpFor(String id, int n) throws InterruptedException {
        // The target counts the results already recorded, so results that arrived before this call
        // do not count towards n.
        int want = Collections.frequency(ids, id) + n;
        pump(() -> Collections.frequency(ids, id) >= want);
    }

    /** Registers a status receiver as the screens do, recording what reaches its listener. */
    void listen() {
        // Registered on the application context with the service's own filter, so it gets the same
        // broadcasts as the screens' receivers.
        ctx.registerReceiver(new ODBServiceStatusReceiver(new ODBServiceStatusReceiver.IOBDStatusListener() {
            public void onResult(String id, String result, String formatted, String unit) {
                ids.add(id);
                got.put(id, formatted);
            }
            // Marked with "!" so that a not-supported report can be told apart from a result with
            // the same id.
            public void onNotSupported(String id) { ids.add("!" + id); }
            public void onStatusReceived(String status) { ids.add(status); }
            public void onStatUpdated() { }
        }), ObdGatewayService.statusFilter);
    }


    String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartWifiConnectsAndOffersTheEcus() throws Exception {
        prefs.edit().putString("ip_addr", "localhost").putString("port", "" + car.getPort()).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.wifiButton).performClick();
        // Checked before any pumping, so the status and progress bar change as soon as the button
        // is clicked, before any reply comes in.
        assertEquals("Connecting to OBD...", text(a, R.id.tvConnectionStatus));
        View progress = a.findViewById(R.id.llProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress bar hides once the link is up, but the ECU choice is a separate
        // AlertDialog, so the pump waits for both.
        pump(() -> progress.getVisibility() == View.GONE && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView ecus = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("ECU Engine: 0x7E8", ecus.getAdapter().getItem(0));
        assertEquals("ECU transmission: 0x7E9", ecus.getAdapter().getItem(1));
    }

    @Test
    public void statusShowsErrorRestartAndStop() throws Exception {
        // No address is set yet, so the WiFi choice opens SettingsActivity instead of connecting.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.wifiButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Binding to port 0 and closing at once yields a local port that is free, so a connection
        // to it is refused quickly rather than timing out.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        wifi(closed.getLocalPort()); // a port nothing listens on, the next start connects at once
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump(() -> text(b, R.id.tvConnectionStatus).equals("Connection error"));
        TextView restart = b.findViewById(R.id.btnConnect);
        assertEquals("Restart", restart.getText().toString());
        wifi(car.getPort());
        restart.performClick();
        assertEquals("Connecting to OBD...", text(b, R.id.tvConnectionStatus));
        pump(() -> b.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        // After a stop the connect button stays visible, so the same screen can start the link
        // again.
        Utils.stopOBD(b);
        pump(() -> text(b, R.id.tvConnectionStatus).equals("Connection stopped"));
        assertEquals(View.VISIBLE, restart.getVisibility());
    }

    @Test
    public void bluetoothSendsTheSetupOfTheSettings() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice dev = bt.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(dev).setName("OBDII");
        shadowOf(bt).setBondedDevices(Collections.singleton(dev));
        // The chosen protocol shows up in the init sequence as ATSP6.
        prefs.edit().putString("obd_protocol_preference", "ISO_15765_4_CAN").commit();
        // The bridge has to exist before the device is picked, so the socket the service opens is
        // already relayed.
        List<String> sent = bridge(dev);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.bluetoothButton).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Each list item is the device name and its address on two lines.
        assertEquals("OBDII\n00:11:22:AA:BB:CC", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The setup is checked by the exact order of the first seven requests, both ATE0 lines
        // included.
        pump(() -> a.findViewById(R.id.llProgress).getVisibility() == View.GONE && sent.size() >= 7);
        assertEquals(Arrays.asList("ATZ", "ATSP6", "0146", "ATE0", "ATE0", "ATL0", "ATST3E"), sent.subList(0, 7));

        Utils.stopOBD(a);
        pump(() -> text(a, R.id.tvConnectionStatus).equals("Connection stopped"));
        // The custom init lines have a leading space and a trailing newline. The expected list
        // shows them sent trimmed, with no empty request, after ATZ and in place of the protocol
        // selection.
        prefs.edit().putString("obd_init_commands", "ATSP5\n ATAL\n").commit();
        // A fresh bridge is needed because the stop closed the previous socket. It also gives a
        // new, empty record of requests.
        List<String> sent2 = bridge(dev);
        a.findViewById(R.id.btnConnect).performClick();
        pump(() -> sent2.size() >= 3);
        assertEquals(Arrays.asList("ATZ", "ATSP5", "ATAL"), sent2.subList(0, 3));
    }

    /** Carries the Bluetooth socket's dialogue to the stand-in and records the requests. */
    List<String> bridge(BluetoothDevice dev) throws Exception {
        // Without the reset, createRfcommSocketToServiceRecord would return the socket of the
        // earlier connection.
        ShadowBluetoothDevice.reset(); // each connection gets a new socket, as on a device
        ShadowBluetoothSocket s = shadowOf(dev.createRfcommSocketToServiceRecord(null));
        if (link != null) link.close(); // the stand-in serves one client at a time
        Socket tcp = link = new Socket("localhost", car.getPort());
        // Synchronized because the relay thread appends to it while the test thread reads its
        // size.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getOutputStreamSink()))) {
                for (String l; (l = in.readLine()) != null; ) {
                    sent.add(l);
                    tcp.getOutputStream().write((l + "\r").getBytes());
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    for (int c = 0; c != '>'; reply.write(c = tcp.getInputStream().read()))
                        if (c < 0) return;
                    // The prompt is passed on too, since the adapter side waits for '>' before it
                    // treats a reply as complete.
                    s.getInputStreamFeeder().write(reply.toByteArray());
                }
            } catch (IOException e) {
                // the link was closed
            }
        });
        // Daemon, so a relay still blocked on a read cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return sent;
    }

    @Test
    public void screensGetTheirParametersPolled() throws Exception {
        listen();
        // Both intents are sent before the service runs, so the pump hands them to it in order:
        // the add, then the clear.
        send(ObdGatewayService.ACTION_ADD_COMMAND, "cmdId", "VIN");
        send(ObdGatewayService.ACTION_CLEAR_QUEUE);
        wifi(car.getPort());
        Utils.startOBD(ctx);
        Utils.setOBDActivity(ctx, "DriveActivity");
        pumpFor("ENGINE_COOLANT_TEMP", 2); // a stored drive parameter, polled in a cycle
        assertEquals("88°C", got.get("ENGINE_COOLANT_TEMP"));
        assertFalse(ids.contains("VIN")); // cleared before the start
        Utils.setOBDActivity(ctx, "");
        // Waiting for four SPEED results lets the cycles queued under the old screen run out. The
        // window checked next holds only cycles from the default set.
        pumpFor("SPEED", 4); // up to two cycles queued before the switch still carry it
        int mark = ids.size();
        pumpFor("SPEED", 2);
        assertFalse(ids.subList(mark, ids.size()).contains("ENGINE_COOLANT_TEMP"));

        // With polling stopped, the one-off command and the raw ATI are the only requests. The raw
        // one reports under the id "Custom command " plus its text.
        send(ObdGatewayService.ACTION_STOP_LOAD);
        Utils.addCommand(ctx, "VIN");
        pumpFor("VIN", 1);
        assertEquals("W0L0SDL6848123456", got.get("VIN"));
        mark = ids.size();
        send(ObdGatewayService.ACTION_ADD_RAW_CMD, "cmd", "ATI");
        pumpFor("Custom command ATI", 1);
        assertEquals("ELM327 v1.5", got.get("Custom command ATI"));
        assertFalse(ids.subList(mark, ids.size()).contains("SPEED"));
        send(ObdGatewayService.ACTION_START_LOAD);
        pumpFor("SPEED", 1);

        for (int n = 2; n <= 3; n++) { // restarts while polling (as after settings changes) poll on in one chain
            Utils.startOBD(ctx);
            // Copied into an effectively final local for the lambda. The first start already
            // produced one SERVICE_STARTED, so the n-th start brings the count to n.
            int started = n;
            pump(() -> Collections.frequency(ids, ObdGatewayService.SERVICE_STARTED) == started);
        }
        pumpFor("SPEED", 1);
        mark = ids.size();
        send(ObdGatewayService.ACTION_STOP_LOAD); // again at most the cycle under way and one queued still poll
        send(ObdGatewayService.ACTION_ADD_RAW_CMD, "cmd", "ATI");
        pumpFor("Custom command ATI", 1);
        assertTrue(Collections.frequency(ids.subList(mark, ids.size()), "SPEED") <= 2);
    }

    @Test
    public void everyCommandGivesTheCarsValue() throws Exception {
        listen();
        wifi(car.getPort());
        Utils.startOBD(ctx);
        Map<String, String> want = new HashMap<>();
        for (String kv : ("AIR_INTAKE_TEMP=24°C;AMBIENT_AIR_TEMP=-2°C;ENGINE_COOLANT_TEMP=88°C;INTAKE_MANIFOLD_PRESSURE=38kPa;"
                + "ENGINE_LOAD=40%;ENGINE_RUNTIME=1260s;ENGINE_RPM=1726rpm;SPEED=63km/h;MAF=12.5g/s;THROTTLE_POS=20%;"
                + "TROUBLE_CODES=P0301\nP0420;FUEL_LEVEL=60%;FUEL_TYPE=Gasoline;FUEL_CONSUMPTION_RATE=3.65;"
                + "DTC_NUMBER=MIL is ON, 2 codes;DISTANCE_TRAVELED_AFTER_CODES_CLEARED=412km;WARMUPS_AFTER_CODES_CLEARED=12;"
                + "Catalyst_Temperature11=420.5°C;Catalyst_Temperature12=380°C;CONTROL_MODULE_VOLTAGE=14.1V;"
                + "ACCELERATOR_POS_D=20%;ACCELERATOR_POS_E=40%;FUEL_RAIL_PRESSURE=3500kPa;VIN=W0L0SDL6848123456;"
                + "DISTANCE_TRAVELED_MIL_ON=7km;ABS_LOAD=60%;AIR_FUEL_RATIO=14.7;WIDEBAND_AIR_FUEL_RATIO=13.23;"
                + "IGNITION_MONITOR=ON;CalibrationIdCommand=55562135AB;"
                + "CalibrationVerificationCommand=1A2B3C4D;DesignOBDCommand=EOBD;EcuNameCommand=ECM-EngineControl").split(";"))
            want.put(kv.split("=")[0], kv.split("=")[1]);
        // Added on its own because its expected value contains ';', the separator of the list
        // above.
        want.put("PIDS_01_20", "7E8;7E9;");
        // TROUBLE_CODES is left out here because the class-name loop adds TroubleCodesCommand, the
        // other form of id the callers send.
        for (AvailableCommandNames n : AvailableCommandNames.values())
            if (n != AvailableCommandNames.TROUBLE_CODES) Utils.addCommand(ctx, n.name());
        // the ids the other callers send: class names
        for (Class<?> c : new Class<?>[]{AvailablePidsCommand_01_20.class, TroubleCodesCommand.class, CalibrationIdCommand.class,
                CalibrationVerificationCommand.class, DesignOBDCommand.class, EcuNameCommand.class})
            Utils.addCommand(ctx, c.getName());
        // The car file has no barometric value, so the run counts as complete only when that
        // command has also been reported as not supported.
        pump(() -> got.keySet().containsAll(want.keySet()) && ids.contains("!BAROMETRIC_PRESSURE"));
        for (String id : want.keySet())
            assertEquals(id, want.get(id), got.get(id));
    }

    @Test
    public void fuelConsumptionOfEachMethodAndTheDaysStatistics() throws Exception {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Sunday gives (1+5)%7 = 6 and Monday gives
        // (2+5)%7 = 0.
        int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0, as the app counts
        SQLManager db = new SQLManager();
        for (String t : new String[]{"statistics_runtime_obd", "statistics_speed_obd", "statistics_oil"})
            db.saveStatisticsValueForDay(t, day, 0, ctx);
        // A mileage of 10 km seeds the day, so the first write can add fuel for the km driven
        // after it.
        db.saveStatisticsValueForDay("statistics_mileage", day, 10, ctx);
        listen();
        wifi(car.getPort());
        // The rate method gives 2.3 l/h / 63 km/h × 100 = 3.65 l/100 km.
        String[] perMethod = {"3.65", "6.70", "5.46"}; // l/100 km from the rate, from MAF, from RPM+MAP+IAT
        for (int m = 0; m < 3; m++) {
            prefs.edit().putString("pref_fcr_method", "" + m).commit();
            Utils.startOBD(ctx);
            pump(() -> ids.contains(ObdGatewayService.SERVICE_STARTED));
            // Clearing after SERVICE_STARTED means the result checked next comes from the
            // restarted service with the new method, not from the one before it.
            ids.clear();
            got.clear();
            pump(() -> got.containsKey("FUEL_CONSUMPTION_RATE"));
            assertEquals(perMethod[m], got.get("FUEL_CONSUMPTION_RATE"));
            if (m == 0) { // the statistics are written 5 s after the receiver started, then every 5 s
                pump(() -> db.getStatisticsValueForDay("statistics_runtime_obd", day, ctx) > 0);
                // At least 5000 matches one write no sooner than 5 s after the receiver started.
                assertTrue(db.getStatisticsValueForDay("statistics_runtime_obd", day, ctx) >= 5000);
                assertEquals(63, db.getStatisticsValueForDay("statistics_speed_obd", day, ctx), 0.01);
                // fuel: l/100 km (2.3 l/h at 63 km/h) over the km driven since the last write, none for the first; no rate adds none
                assertEquals(0, db.getStatisticsValueForDay("statistics_oil", day, ctx), 0);
                // Each row gives the fuel rate to set, the mileage to store and the expected fuel
                // total. From 10 to 12 km at 3.65 l/100 km: 2 × 3.6508 / 100 ≈ 0.07302. The zero
                // rate then leaves that total at 14 km.
                for (String[] s : new String[][]{{"2.3", "12", "0.07302"}, {"0", "14", "0.07302"}}) {
                    car.set("fuelrate", s[0]);
                    // A zero rate shows as "--". Waiting for the display makes sure the next
                    // statistics write sees the new rate.
                    pump(() -> (s[0].equals("0") ? "--" : "3.65").equals(got.get("FUEL_CONSUMPTION_RATE")));
                    db.saveStatisticsValueForDay("statistics_mileage", day, Float.parseFloat(s[1]), ctx);
                    float runtime = db.getStatisticsValueForDay("statistics_runtime_obd", day, ctx);
                    // A growing runtime marks the next write, the one that uses the mileage just
                    // stored.
                    pump(() -> db.getStatisticsValueForDay("statistics_runtime_obd", day, ctx) > runtime);
                    assertEquals(Float.parseFloat(s[2]), db.getStatisticsValueForDay("statistics_oil", day, ctx), 0.00001);
                }
            }
        }
    }

    @Test
    public void adapterErrorRepliesMapToTheExceptions() throws Exception {
        // Each adapter reply is paired with the exception it must raise. The check compares exact
        // classes, so a subclass or superclass would fail it.
        Object[][] replies = {{"NO DATA", NoDataException.class}, {"STOPPED", StoppedException.class},
                {"UNABLE TO CONNECT", UnableToConnectException.class}, {"BUS INIT: ...ERROR", BusInitException.class},
                {"?", MisunderstoodCommandException.class}, {"CAN ERROR", UnknownErrorException.class},
                {"7F 01 12", UnsupportedCommandException.class}, {"41 0D 3G", NonNumericResponseException.class}};
        for (Object[] r : replies) {
            SpeedCommand speed = new SpeedCommand();
            try {
                // The stream mimics an adapter with echo on: the echoed request, the reply, blank
                // lines and the '>' prompt.
                speed.run(new ByteArrayInputStream(("010D\r" + r[0] + "\r\r>").getBytes()), new ByteArrayOutputStream());
                fail("" + r[0]);
            } catch (RuntimeException e) {
                assertEquals(r[1], e.getClass());
            }
            assertEquals("0", speed.getCalculatedResult()); // receivers still parse it as a number
        }
        // The SEARCHING... line is skipped and the data byte 3F is read as 63, giving "63km/h".
        SpeedCommand speed = new SpeedCommand(); // an adapter on AUTO searches first
        speed.run(new ByteArrayInputStream("SEARCHING...\r41 0D 3F\r\r>".getBytes()), new ByteArrayOutputStream());
        assertEquals("63km/h", speed.getFormattedResult());
    }
}
