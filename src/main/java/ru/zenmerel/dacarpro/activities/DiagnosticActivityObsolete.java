/*
 * Menu screen for OBD diagnostics: it lets the user pick a Bluetooth or WiFi link, drives the
 * gateway service through intents, and opens the diagnostic, measures, ECU and help screens.
 * Connection progress arrives through the status receiver, which is registered in onResume and
 * unregistered in onPause. Its statuses set isServiceRunning and dismiss the progress dialog.
 * After the service reports it has started, an available-PIDs command is queued, and its result in
 * onResult is split into ECU entries that lead to the ECU screen only when modeEbu is set. In-app
 * billing is set up again on every resume, and its inventory query sets isPurchased, which is
 * handed on to child screens.
 */
package ru.zenmerel.dacarpro.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.iab.IabHelper;
import ru.zenmerel.dacarpro.iab.IabResult;
import ru.zenmerel.dacarpro.iab.Inventory;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.commands.control.TroubleCodesCommand;
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.AvailablePidsCommand_01_20;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;

public class DiagnosticActivityObsolete
        extends AppCompatActivity
        implements ODBServiceStatusReceiver.IOBDStatusListener {
    private static final String TAG = "DiagnosticActivityObs";
    Button btnConnect, btnDiagnostic, btnMeasures, btnEbu, btnParams, btnHelp;
    ImageView imgHome, imgSettings;
    /**
     * Null when the device has no Bluetooth, so both the connection dialog handler and
     * selectBTDevice check it before use.
     */
    BluetoothAdapter mBtAdapter;

    /**
     * Stays null until the first connection attempt, which is why every dismiss site checks for
     * null first. It is shown by establishConnection and dismissed by any start, stop or error
     * status, and also by a PID result.
     */
    ProgressDialog progressDialog;
    ODBServiceStatusReceiver mOdbServiceStatusReceiver;
    /**
     * Decides whether selectEcu opens the ECU screen. selectEbu sets it to true, and a
     * SERVICE_STARTED status resets it to false, so the automatic PID query after connecting does
     * not open the screen.
     */
    boolean modeEbu;

    //region Google In-App
    IabHelper iabHelper;

    /**
     * On failure the callback returns and leaves isPurchased as it was. On success it first resets
     * isPurchased to false, then sets it true only if the owned SKU list contains the feature SKU.
     * A null inventory or list throws after the reset; the exception is caught and printed,
     * leaving isPurchased false.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    try {
                        if (result.isFailure()) {
                            Log.v(TAG, "FAIL: " + result);
                            return;
                        } else {
                            isPurchased = false;
                            List<String> skus = inventory.getAllOwnedSkus();

                            if (skus.size() > 0) {
                                Log.v(TAG, "skus.size = " + skus.size());

                                // There is no break, so every owned SKU is compared. Duplicates
                                // and unrelated SKUs do not change the outcome.
                                for (String orderId : skus) {

                                    if (orderId
                                            .equals("id_obd_diag_feature")) {
                                        isPurchased = true;
                                    }

                                }
                            }
                        }
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            };

    //endregion
    boolean isPurchased = false;
    /**
     * Changed only by status broadcasts and false until a SERVICE_STARTED arrives. While it is
     * false, selectEbu opens the ECU screen directly, and the diagnostic screen is told that no
     * service runs.
     */
    boolean isServiceRunning = false;

    /**
     * Scales dp by densityDpi / DENSITY_DEFAULT (160). For example, 255 dp at 480 dpi gives 255 *
     * 3 = 765 px, while at 160 dpi it stays 255 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostic_obsolete);
        // The receiver is built once per activity instance but is listening only between onResume
        // and onPause. Status and result callbacks sent while the screen is paused are not
        // received.
        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);


        imgHome = (ImageView) findViewById(R.id.imgHome);
        imgHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgSettings = (ImageView) findViewById(R.id.imgSettings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openSettings(DiagnosticActivityObsolete.this);
            }
        });
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        btnConnect = (Button) findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This builds a fresh connection chooser on each tap. It offers a Bluetooth path,
                // which continues in selectBTDevice, and a WiFi path, which continues in settings.
                final Dialog dialog = new Dialog(DiagnosticActivityObsolete.this,
                        R.style.Theme_AppCompat_Light_Dialog_Alert);
                dialog.setContentView(R.layout.dialog_connection);
                ImageView bluetooth = (ImageView) dialog.findViewById(R.id.bluetoothButton);
                bluetooth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Bluetooth path needs an adapter that exists and is enabled.
                        // Otherwise it shows a toast and keeps the chooser open, so WiFi can still
                        // be picked.
                        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
                            Toast.makeText(DiagnosticActivityObsolete.this,
                                    R.string.not_supported_bt_or_not_enabled,
                                    Toast.LENGTH_LONG).show();


                        } else {
                            selectBTDevice();
                            dialog.dismiss();
                        }
                    }
                });
                ImageView wifi = (ImageView) dialog.findViewById(R.id.wifiButton);
                wifi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The WiFi path only stores the connection type and opens the settings
                        // screen; no service intent is sent from here.
                        PreferenceManager.getDefaultSharedPreferences(DiagnosticActivityObsolete.this).edit()
                                .putString("connection_type_selector", "WiFi").apply();
                        startActivity(new Intent(DiagnosticActivityObsolete.this, SettingsActivity.class));
                        dialog.dismiss();
                    }
                });
                // Fixes the dialog width at 255 dp in pixels and lets the height wrap its content.
                // This is done before show so the first layout already uses the width.
                dialog.getWindow().setLayout((int) convertDpToPixel(255, DiagnosticActivityObsolete.this), ViewGroup.LayoutParams.WRAP_CONTENT);

                dialog.show();


            }
        });
        btnDiagnostic = (Button) findViewById(R.id.btnDiagnostic);
        btnDiagnostic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // request list of DTC at start
                String troubleCodesCmdId = Utils.LookUpCommand(TroubleCodesCommand.class.getName());
                // The trouble-codes request is delivered to the gateway service as an add-command
                // intent, with the id resolved from the command class name. It is sent before the
                // diagnostic screen opens.
                Intent svc = new Intent(DiagnosticActivityObsolete.this, ObdGatewayService.class);
                svc.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND");
                svc.putExtra("cmdId", troubleCodesCmdId);
                startService(svc);
                Intent intent = new Intent(DiagnosticActivityObsolete.this, DiagSelectActivity.class);
                intent.putExtra("isPurchased", true);
                // Passes the connection state as it is at click time; later status changes do not
                // reach the opened screen.
                intent.putExtra("isServiceRunning", isServiceRunning);
                startActivity(intent);

            }
        });
        btnMeasures = (Button) findViewById(R.id.btnMeasures);
        btnMeasures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiagnosticActivityObsolete.this, MeasuresSelectActivity.class);
                intent.putExtra("isPurchased", isPurchased);
                startActivity(intent);
            }
        });
        btnEbu = (Button) findViewById(R.id.btnEbu);
        btnEbu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEbu();
            }
        });
        btnParams = (Button) findViewById(R.id.btnParams);
        btnParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openSettings(DiagnosticActivityObsolete.this);
            }
        });
        btnHelp = (Button) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DiagnosticActivityObsolete.this, DiagInstructionsActivity.class));
            }
        });

        // TheApp.theme values 1 to 4 each pick one shared button background for all six buttons.
        // Any other value keeps the backgrounds from the layout.
        if (TheApp.theme == 1) {
            btnConnect.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_1));
            btnDiagnostic.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_1));
            btnMeasures.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_1));
            btnEbu.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_1));
            btnParams.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_1));
            btnHelp.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_1));
        }
        if (TheApp.theme == 2) {
            btnConnect.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_2));
            btnDiagnostic.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_2));
            btnMeasures.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_2));
            btnEbu.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_2));
            btnParams.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_2));
            btnHelp.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_2));
        }
        if (TheApp.theme == 3) {
            btnConnect.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_3));
            btnDiagnostic.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_3));
            btnMeasures.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_3));
            btnEbu.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_3));
            btnParams.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_3));
            btnHelp.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_3));
        }
        if (TheApp.theme == 4) {
            btnConnect.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_4));
            btnDiagnostic.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_4));
            btnMeasures.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_4));
            btnEbu.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_4));
            btnParams.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_4));
            btnHelp.setBackground(ContextCompat.getDrawable(DiagnosticActivityObsolete.this, R.drawable.button_shape_4));
        }
    }

    /**
     * With a running service, this sets modeEbu and queues the available-PIDs command, and the ECU
     * screen opens later from onResult through selectEcu once the result arrives. Without a
     * service, it opens the ECU screen at once with the current isPurchased.
     */
    public void selectEbu() {
        if (isServiceRunning) {
            modeEbu = true;
            Utils.addCommand(DiagnosticActivityObsolete.this, AvailablePidsCommand_01_20.class.getName());

        } else {
            Intent intent = new Intent(this, EbuActivity.class);
            intent.putExtra("isPurchased", isPurchased);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with the unregisterReceiver in onPause, because registering twice or
        // unregistering an unregistered receiver fails at runtime.
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup runs asynchronously. The inventory query is issued only from the success branch,
        // so isPurchased is not updated when setup fails.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.v(TAG, "Problem setting up In-app Billing: " + result);
                } else {

                    /*
                    здесь можно загружать инвентарь и SKU
                     */
                    if (iabHelper != null) {


                        // Clears the helper's async-in-progress flag before querying. If the query
                        // still throws IabAsyncInProgressException, the exception is printed and
                        // isPurchased keeps its previous value.
                        iabHelper.flagEndAsync();
                    }
                    try {
                        iabHelper.queryInventoryAsync(mQueryFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mOdbServiceStatusReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Lists the bonded devices as "name\naddress" labels in a single-choice dialog, and the picked
     * address goes to establishConnection. With no bonded devices the dialog opens with an empty
     * list.
     */
    public void selectBTDevice() {

        if (mBtAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show();
        } else {

            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            final ArrayList<CharSequence> pairedDeviceStrings = new
                    ArrayList<>();
            final ArrayList<CharSequence> vals = new ArrayList<>();
            if (pairedDevices.size() > 0) {
                // Both lists are filled in the same loop, so the dialog index which points to the
                // matching label in pairedDeviceStrings and address in vals.
                for (BluetoothDevice device : pairedDevices) {
                    pairedDeviceStrings.add(device.getName() + "\n" + device.getAddress());
                    vals.add(device.getAddress());
                }
            }

            // show list
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setItems(pairedDeviceStrings.toArray(new
                            CharSequence[pairedDeviceStrings.size()]),
                    new DialogInterface.OnClickListener() {
                        public void
                        onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Toast.makeText(DiagnosticActivityObsolete.this, "Selected " + pairedDeviceStrings.get(which) + " [" + vals.get(which) + "]", Toast.LENGTH_LONG).show();
                            establishConnection(vals.get(which));
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Stores the chosen address in bluetooth_list_preference before sending the restart intent.
     * The progress dialog cannot be cancelled and closes only when a status broadcast or a PID
     * result dismisses it.
     */
    private void establishConnection(CharSequence address) {


        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("bluetooth_list_preference", address.toString()).apply();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Connecting to " + address + "...");
        progressDialog.show();
        Intent intent = new Intent(this, ObdGatewayService.class);
        intent.setAction("ru.zenmerel.cardashboard.io.ACTION_RESTART");
        startService(intent);

    }

    @Override
    public void onStatusReceived(String status) {
        // Known status strings update the connection state and unknown ones are ignored. Start,
        // stop and error all dismiss the progress dialog; only a start also queues the
        // available-PIDs command.
        switch (status) {
            case "ru.zenmerel.cardashboard.io.SERVICE_STARTED":
                Log.v(TAG, "Service started");
                isServiceRunning = true;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Reset before queuing so the PID result from this automatic query opens nothing
                // in selectEcu. With several ECUs, the chooser dialog still appears.
                modeEbu = false;
                Utils.addCommand(DiagnosticActivityObsolete.this, AvailablePidsCommand_01_20.class.getName());
                Toast.makeText(DiagnosticActivityObsolete.this, "Connection established", Toast.LENGTH_LONG).show();
                break;
            case "ru.zenmerel.cardashboard.io.SERVICE_STOPPED":
                isServiceRunning = false;
                Log.v(TAG, "Service stopped");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Toast.makeText(DiagnosticActivityObsolete.this, "Connection stopped", Toast.LENGTH_LONG).show();
                break;
            case "ru.zenmerel.cardashboard.io.SERVICE_ERROR":
                isServiceRunning = false;
                Log.v(TAG, "Service error");
                Toast.makeText(DiagnosticActivityObsolete.this, "Error establishing connection", Toast.LENGTH_LONG).show();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onStatUpdated() {

    }

    /**
     * Every result is logged, but only results with cmdId PIDS_01_20 are acted on.
     */
    @Override
    public void onResult(String cmdId, String cmdResult, String formatted, String cmdResultUnits) {
        Log.v(TAG, "AvailablePidsCommand_01_20: " + cmdId + " " + formatted);


        if (cmdId.equals("PIDS_01_20")) {
            Log.v(TAG, "AvailablePidsCommand_01_20: " + cmdResult + " " + formatted);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            try {
                // formatted is split on ';' into one entry per ECU. For example, "7E8A;7E9B" gives
                // two entries, labelled engine and transmission, and shows a chooser. A single
                // entry goes straight to selectEcu, and an empty string also yields one entry. A
                // null formatted throws, and the exception is caught below.
                final CharSequence[] ecus = formatted.split(";");
                if (ecus.length > 1) {
                    ArrayList<String> ecusDialogue = new ArrayList<>();

                    for (CharSequence ecu : ecus) {
                        // Entries that start with "7E8" or "01" get the engine label, and every
                        // other entry gets the transmission label. The raw entry text follows the
                        // "0x" prefix.
                        if (ecu.toString().startsWith("7E8") || ecu.toString().startsWith("01")){
                            ecusDialogue.add("ECU Engine: 0x"+ ecu);
                        } else {
                            ecusDialogue.add("ECU transmission: 0x"+ ecu);
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setItems(ecusDialogue.toArray(new CharSequence[ecusDialogue.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the raw entry rather than its label, because the index which
                            // matches both arrays.
                            selectEcu(ecus[which]);
                        }
                    });
                    builder.show();
                } else {
                    selectEcu(ecus[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The ecu value is not used. The ECU screen opens only while modeEbu is true; otherwise the
     * call does nothing.
     */
    private void selectEcu(CharSequence ecu) {
        if (modeEbu) {
            Intent intent = new Intent(this, EbuActivity.class);
            intent.putExtra("isPurchased", isPurchased);
            startActivity(intent);
        }
    }

    @Override
    public void onNotSupported(String cmdId) {

    }


}
