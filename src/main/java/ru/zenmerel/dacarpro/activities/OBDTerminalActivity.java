/*
 * Raw command console for the OBD gateway service. onResume sends ACTION_STOP_LOAD to
 * ObdGatewayService and registers the status receiver; onPause sends ACTION_START_LOAD and
 * unregisters it. The service is therefore told to stop its load for as long as the terminal is in
 * the foreground. The send button either shows a purchase help dialog or forwards the typed text
 * to the service as ACTION_ADD_RAW_CMD and echoes it into the log. Formatted replies and
 * not-supported notices from the receiver are appended to the same log.
 */
package ru.zenmerel.dacarpro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;

public class OBDTerminalActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {
    private static final String TAG = "OBDTerminalActivity";
    EditText edCommand;
    Button btnSend;
    TextView tvLog;
    ODBServiceStatusReceiver mOdbServiceStatusReceiver;
    boolean isPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obdterminal);
        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);

        edCommand = (EditText) findViewById(R.id.edCmd);
        btnSend = (Button) findViewById(R.id.btnSend);
        tvLog = (TextView) findViewById(R.id.tvLog);
        tvLog.setText("");
        // Lets the log scroll once appended lines exceed the view height.
        tvLog.setMovementMethod(new ScrollingMovementMethod());
        // If the extra is absent, the field's own value is kept, which is false for an unset
        // boolean field.
        isPurchased = getIntent().getBooleanExtra("isPurchased", isPurchased);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Without the purchase flag nothing is sent; only the help dialog appears.
                if (!isPurchased) {
                    Utils.showDiagHelp(OBDTerminalActivity.this);

                } else {
                    // Empty input is ignored. Otherwise the text goes to the service unchanged
                    // under the "cmd" extra and is echoed with a "> " prefix.
                    if (!edCommand.getText().toString().isEmpty()) {
                        Intent intent = new Intent(OBDTerminalActivity.this, ObdGatewayService.class);
                        intent.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_RAW_CMD");
                        intent.putExtra("cmd", edCommand.getText().toString());
                        startService(intent);
                        tvLog.append("> " + edCommand.getText() + "\n");
                    }
                }
            }
        });

    }

    @Override
    public void onStatusReceived(String status) {
        Log.v(TAG, status);
    }

    @Override
    public void onStatUpdated() {

    }

    @Override
    public void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit) {
        Log.v(TAG, "cmdId" + cmdId);
        Log.v(TAG, "cmdResult" + cmdResult);
        Log.v(TAG, "formattedResult" + formattedResult);
        // Only the formatted result reaches the screen; the id and raw result are just logged.
        tvLog.append(formattedResult + "\n");
    }

    @Override
    public void onNotSupported(String cmdId) {
        tvLog.append("NOT SUPPORTED" + "\n");
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(this, ObdGatewayService.class);
        // Sent before registering the receiver, so the terminal listens only after the service has
        // been asked to stop its load.
        intent.setAction("ru.zenmerel.cardashboard.io.ACTION_STOP_LOAD");
        startService(intent);
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        Intent intent = new Intent(this, ObdGatewayService.class);
        // Mirrors onResume: the load is started again as the terminal leaves the foreground.
        intent.setAction("ru.zenmerel.cardashboard.io.ACTION_START_LOAD");
        startService(intent);
        unregisterReceiver(mOdbServiceStatusReceiver);
    }
}
