/*
 * Shows the car's diagnostic state: MIL lamp, trouble-code count, pending and permanent codes with
 * descriptions, and distance driven with the MIL on. Requests go to ObdGatewayService as
 * startService intents with action strings. Replies arrive asynchronously through
 * ODBServiceStatusReceiver, which calls back onResult, onStatusReceived or onNotSupported. The
 * receiver is registered in onStart and removed in onStop, and onStart also triggers a fresh read
 * each time the screen becomes visible. A code reset shows a progress dialog that any later
 * callback dismisses.
 */
package ru.zenmerel.dacarpro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.data.DTCDatabase;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.TroubleCodesCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;

public class DiagStatusActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener{

    private static final String TAG = "DiagStatusActivity";

    ImageView imgMil;

    TextView tvMilStatus,tvDTCCount, tvLastDTCCount, tvMilesOn;

    /**
     * Read once from the launch extra; nothing in this class updates it from status broadcasts, so
     * it reflects the connection state when the screen was opened.
     */
    boolean isServiceRunning;

    /**
     * Created only by resetCodes, so it stays null until a reset is requested; every callback
     * null-checks it before dismissing.
     */
    ProgressDialog progressDialog;

    String troubleCodesCmdId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diag_status);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imgMil = (ImageView)findViewById(R.id.imgMil);
        tvMilStatus = (TextView)findViewById(R.id.tvMilStatus);
        tvDTCCount = (TextView)findViewById(R.id.tvDTCCount);
        tvLastDTCCount = (TextView)findViewById(R.id.tvLastDTCCount);
        tvMilesOn = (TextView)findViewById(R.id.tvMilesOn);

        // Created here so it already exists when onStart registers it.
        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);

        troubleCodesCmdId = Utils.LookUpCommand(TroubleCodesCommand.class.getName());


        // The action bar can be null depending on the theme; it is only used for the up arrow,
        // which onOptionsItemSelected handles as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        isServiceRunning = getIntent().getBooleanExtra("isServiceRunning",false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.diag_status_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.item_read_dtc:
                refresh();
                break;
            case R.id.item_reset_codes:
                resetCodes();
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void resetCodes()
    {
        // Read from the intent at call time rather than cached in a field.
        boolean isPurchased = getIntent().getBooleanExtra("isPurchased",false);
        if (!isPurchased){
            Utils.showDiagHelp(this);
        }else if(!isServiceRunning){
            Toast.makeText(this,"You are not connected to OBD2 device", Toast.LENGTH_LONG).show();
        }else{
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            // Cancelable so the user can close it if the service never replies.
            progressDialog.setCancelable(true);

            // mode 04: clear trouble codes
            Intent i = new Intent(this, ObdGatewayService.class);
            // Raw command path: the "cmd" extra carries the mode string sent as-is, unlike
            // addCommand, which sends a command id.
            i.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_RAW_CMD");
            i.putExtra("cmd","04");
            startService(i);
        }
    }

    private void refresh()
    {
        if(!isServiceRunning){
            Toast.makeText(this,"You are not connected to OBD2 device", Toast.LENGTH_LONG).show();
        }else{
            // Five requests are queued in this order, each as its own intent. onResult only has
            // branches for trouble codes, DTC count and MIL distance, so VIN and fuel-rate replies
            // do not change this screen.
            addCommand(Utils.LookUpCommand(AvailableCommandNames.TROUBLE_CODES.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.DTC_NUMBER.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.VIN.getValue()));
            addCommand(Utils.LookUpCommand(AvailableCommandNames.FUEL_CONSUMPTION_RATE.getValue()));
        }
    }

    /**
     * Each call starts the service with one command id; the service queues it, and the reply comes
     * back through the receiver.
     */
    private void addCommand(String cmdId){
        Intent i = new Intent(this, ObdGatewayService.class);
        i.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND");
        i.putExtra("cmdId",cmdId);
        startService(i);
    }

    ODBServiceStatusReceiver mOdbServiceStatusReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before refresh() means replies to the read just below can reach this
        // activity; it must stay paired with unregisterReceiver in onStop.
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);

        // Runs on every onStart, including returns from other screens; when not connected it shows
        // the "not connected" toast instead.
        refresh();

    }

    @Override
    protected void onStop() {
        unregisterReceiver(mOdbServiceStatusReceiver);
        super.onStop();
    }

    @Override
    public void onStatusReceived(String status) {
        // Any status broadcast ends the wait, not just one tied to the reset.
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit) {
        if (progressDialog != null){
            progressDialog.dismiss();
        }
        if (cmdId.equals("DTC_NUMBER")){
            Log.v(TAG, "DTC_NUMBER " + cmdResult);
            // MIL state is taken from the formatted text prefix, while the count is parsed from
            // the raw result.
            boolean isMilOn = formattedResult.startsWith("MIL is ON");
            int dtcCount = 0;
            try{
                // A non-numeric result leaves the count at 0, e.g. "3" shows "3 Trouble code(s)"
                // but "n/a" shows "0 Trouble code(s)".
                dtcCount = Integer.parseInt(cmdResult);
            }catch(NumberFormatException e){e.printStackTrace();}

            tvMilStatus.setText(isMilOn ? "MIL is ON" : "MIL is OFF");
            imgMil.setImageResource(isMilOn ? R.drawable.ic_mil_on : R.drawable.ic_mil_off);
            tvDTCCount.setText(String.format("%d Trouble code(s)", dtcCount));
            // The last-codes line is always reset to the placeholder string on each count reply.
            tvLastDTCCount.setText(R.string.no_last_trouble_codes);
        }else
        if (cmdId.equals("TROUBLE_CODES")){
            // One code per line; each reply replaces the list. A blank entry shows "NO DTC".
            String[] codes = formattedResult.split("\n");
            Log.v(TAG, "TROUBLE_CODES: " + formattedResult);
            TextView tvPendingDTC = (TextView)findViewById(R.id.tvPendingDTC);
            tvPendingDTC.setText("");
            for (String code : codes){
                if (!code.isEmpty()){
                    String description = DTCDatabase.getInstance(this).getDtcDescription(code);
                    Spannable span = new SpannableString(code);
                    // Only the code itself is coloured red; the description that follows keeps the
                    // default colour.
                    span.setSpan(new ForegroundColorSpan(Color.RED), 0, code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvPendingDTC.append(span);
                    tvPendingDTC.append(": ");
                    tvPendingDTC.append(description);
                    tvPendingDTC.append("\n");
                }else{
                    tvPendingDTC.append("NO DTC\n");
                }
            }
            // Example: "" splits to one blank entry, giving "NO DTC". "\n" splits to no entries,
            // giving this placeholder.
            if (tvPendingDTC.getText().toString().isEmpty()){
                tvPendingDTC.setText("NO PENDING DTCs");
            }
        }else
        if (cmdId.equals("PERMANENT_TROUBLE_CODES")){
            String[] codes = formattedResult.split("\n");
            StringBuilder result = new StringBuilder();
            for (String code : codes){
                String description = DTCDatabase.getInstance(this).getDtcDescription(code);
                Spannable wordToSpan = new SpannableString("I know just how to whisper, And I know just how to cry," +
                        "I know just where to find the answers");
                wordToSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 15, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new ForegroundColorSpan(Color.RED), 5, 10 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                result.append(code + ": " + description + "\n");
            }
            TextView tvPermanentDTC = (TextView)findViewById(R.id.tvPermanentDTC);
            // When the builder is non-empty, the raw formattedResult is shown rather than the
            // built text, so e.g. "P0300\nP0171" appears without descriptions; only a reply like
            // "\n", which splits into no entries, gives the placeholder.
            tvPermanentDTC.setText(result.length() == 0 ? "NO PERMANENT DTCs" : formattedResult);

        }else
        if (cmdId.equals("DISTANCE_TRAVELED_MIL_ON")){
            // Shown verbatim, with no unit or parsing applied.
            tvMilesOn.setText(formattedResult);
        }else
        if (cmdId.startsWith("Custom command")){
            Toast.makeText(this,"Codes cleared", Toast.LENGTH_LONG).show();

            if (progressDialog != null){
                progressDialog.dismiss();
            }
        }
    }

    private String getColoredSpanned(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    @Override
    public void onNotSupported(String cmdId) {
        // Closes the progress dialog so it does not wait for a reply that will never come.
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStatUpdated() {
    }
}
