/*
 * Queues five vehicle identification requests (calibration ID, OBD design, ECU name, calibration
 * verification and VIN) as soon as the screen opens. The results come back through a status
 * broadcast receiver, which is registered only while the screen is resumed. onResult matches each
 * result to its text view by command id. The selected OBD protocol preference is also shown and
 * refreshed on each resume.
 */
package ru.zenmerel.dacarpro.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.commands.CalibrationIdCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.CalibrationVerificationCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.DesignOBDCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.EcuNameCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;

/**
 * Implements the receiver's listener interface so broadcast results are delivered straight into
 * this activity.
 */
public class IdentificationActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {

    private static final String TAG = "IdentificationActivity";
    ODBServiceStatusReceiver odbServiceStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_identification);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Created once here, but registered in onResume and unregistered in onPause, so results
        // are handled only while the screen is in the foreground.
        odbServiceStatusReceiver = new ODBServiceStatusReceiver(this);

        // Requests are queued once per creation; returning to a resumed screen shows earlier
        // values rather than asking again.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Falls back to "AUTO" when no protocol preference has been saved yet.
        String proto = PreferenceManager.getDefaultSharedPreferences(this).getString("obd_protocol_preference", "AUTO");

        TextView tvProtocol = (TextView) findViewById(R.id.tvProtocol);
        tvProtocol.setText(proto);

        registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(odbServiceStatusReceiver);
    }

    /**
     * Each command is queued by name: the four command classes by their full class name and the
     * VIN request by its enum name.
     */
    private void refresh() {
        Utils.addCommand(this, CalibrationIdCommand.class.getName());
        Utils.addCommand(this, DesignOBDCommand.class.getName());
        Utils.addCommand(this, EcuNameCommand.class.getName());
        Utils.addCommand(this, CalibrationVerificationCommand.class.getName());
        Utils.addCommand(this, AvailableCommandNames.VIN.toString());
    }

    @Override
    public void onStatusReceived(String statusMsg) {
        Log.v(TAG, "onStatusReceived :" + statusMsg);
    }

    @Override
    public void onStatUpdated() {
    }

    @Override
    public void onResult(String cmdId, String result, String formattedResult, String cmdResultUnit) {
        Log.v(TAG, "onResult: " + cmdId + " " + result);

        // Command ids are compared against simple class names and the VIN enum name, so renaming
        // one of these command classes means changing the matching string here.
        if (cmdId.equals("CalibrationIdCommand")) {
            TextView tvCalibId = (TextView) findViewById(R.id.tvCalibId);
            tvCalibId.setText(formattedResult);
        } else if (cmdId.equals(AvailableCommandNames.VIN.toString())) {
            TextView tvVin = (TextView) findViewById(R.id.tvVin);
            tvVin.setText(formattedResult);
        } else if (cmdId.equals("CalibrationVerificationCommand")) {
            TextView tvCalibVer = (TextView) findViewById(R.id.tvCalibVer);
            tvCalibVer.setText(formattedResult);
        } else if (cmdId.equals("DesignOBDCommand")) {
            TextView tvDesign = (TextView) findViewById(R.id.tvDesign);
            tvDesign.setText(formattedResult);
        } else if (cmdId.equals("EcuNameCommand")) {
            TextView tvEcuName = (TextView) findViewById(R.id.tvEcuName);
            // Any other command id is ignored.
            tvEcuName.setText(formattedResult);
        }
    }

    @Override
    public void onNotSupported(String cmdId) {
        Log.v(TAG, "onNotSupported: " + cmdId);
    }

}
