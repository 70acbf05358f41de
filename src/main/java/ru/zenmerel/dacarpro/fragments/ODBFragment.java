/*
 * Shows live OBD readings: a speed readout, an RPM gauge, a fuel value and nine tiles, each bound
 * to a stored command ordinal. In onResume a broadcast receiver is registered with this fragment
 * as its listener, and it is unregistered in onPause. Incoming results go through updateValue,
 * which moves the gauges and writes into the tile whose stored command matches. Tapping a tile
 * opens a command picker, and onActivityResult saves the choice through SQLManager and relabels
 * the tiles. The start button calls onStartButtonClick with the current odbRunning flag, and that
 * starts or stops the gateway service by intent.
 */
package ru.zenmerel.dacarpro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.Speedometer;
import com.github.anastr.speedviewlib.util.OnSpeedChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenmerel.dacarpro.OnBuyOBDClickListener;
import ru.zenmerel.dacarpro.OnStartButtonClickListener;
import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.activities.CommandSelectActivity;
import ru.zenmerel.dacarpro.activities.DiagnosticActivityObsolete;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.io.ObdCommandJob;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;

public class ODBFragment extends Fragment implements ODBServiceStatusReceiver.IOBDStatusListener, OnStartButtonClickListener{
    ImageView imgGas;
    SpeedView speedView;
    SpeedView rpmView;
    TextView tvFuel;
    TextView tvSpeed;
    ODBServiceStatusReceiver serviceStatusReceiver;
    Button btnODBStart;
    List<TextView> odbNames;
    List<TextView> odbValues;
    RelativeLayout rlDiagnostic;
    RelativeLayout rlODBBlock;
    /**
     * Ordinals into AvailableCommandNames, one per tile position. getCmdList loads it lazily, and
     * it is replaced after each picker result.
     */
    List<Integer> cmdList;
    /**
     * Whether the gateway service is taken to be running. setOdbRunning sets it from status
     * broadcasts or from startODB, and the start button passes it on to decide between starting
     * and stopping.
     */
    private boolean odbRunning;
    /**
     * Set to this fragment in onResume only while still null, so by default the start button goes
     * to onStartButtonClick.
     */
    OnStartButtonClickListener mOnStartButtonClickListener;
    private static final String TAG = "ODBFragment";
    /**
     * Request code that matches CommandSelectActivity's reply in onActivityResult.
     */
    private static final int REQ_SELECT_CMD = 1009;

    public static ODBFragment getInstance(){
        return new ODBFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_odb, container, false);
        Typeface customFont = Typeface.createFromAsset(getResources().getAssets(), "digi2.ttf");
        tvSpeed = view.findViewById(R.id.tvSpeed);
        tvFuel = view.findViewById(R.id.tvFuel);
        tvSpeed.setTypeface(customFont);

        // This gauge is built in code with tremble off, zero-sized text and a transparent centre.
        // Its change listener copies the gauge's integer speed into tvSpeed as the needle moves.
        speedView = new SpeedView(getContext());
        speedView.setWithTremble(false);
        speedView.realSpeedTo(0);
        speedView.setSpeedTextSize(0);
        speedView.setUnitTextSize(0);
        speedView.setCenterCircleColor(Color.parseColor("#00000000"));
        speedView.setOnSpeedChangeListener(new OnSpeedChangeListener() {
            @Override
            public void onSpeedChange(Speedometer speedometer, boolean isSpeedUp, boolean isByTremble) {
                if (tvSpeed != null) {
                    tvSpeed.setText(String.format(Locale.getDefault(), "%d", speedometer.getCorrectIntSpeed()));
                }
            }
        });
        
        rpmView = view.findViewById(R.id.rpmView);
        rpmView.setWithTremble(false);
        // The RPM scale runs from 0 to 8000.
        rpmView.setMaxSpeed(8000);
        rpmView.speedTo(0);

        imgGas = view.findViewById(R.id.imgGas);

        rlDiagnostic = view.findViewById(R.id.rlDiagnostic);
        rlODBBlock = view.findViewById(R.id.rlODBBlock);
        // A tap on the buy block asks the host to sell the OBD feature.
        rlODBBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnBuyOBDClickListener) getActivity()).onBuyOBDClick();
            }
        });

        // The fuel text shows 0 until a FUEL_LEVEL result arrives.
        updateGas("0");

        odbNames = new ArrayList<>();
        odbValues = new ArrayList<>();
        LinearLayout llODBParams1 = view.findViewById(R.id.llODBParams1);
        LinearLayout llODBParams2 = view.findViewById(R.id.llODBParams2);
        LinearLayout llODBParams3 = view.findViewById(R.id.llODBParams3);
        // Weight 1 makes the three tiles in a row share the width equally. setMargins takes
        // pixels, not dp.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float) 1.0);
        layoutParams.setMargins(5, 5, 5, 5);
        final LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1.0);

        // Nine parameter tiles, laid out as three rows of three
        for (int i = 0; i < 9; i++) {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            // Themes 1 to 4 each pick a matching drawable. Any other value leaves the tile with no
            // background.
            if(TheApp.theme == 1) {
                linearLayout.setBackgroundResource(R.drawable.button_shape_1);
            } else if(TheApp.theme == 2) {
                linearLayout.setBackgroundResource(R.drawable.button_shape_2);
            } else if(TheApp.theme == 3) {
                linearLayout.setBackgroundResource(R.drawable.button_shape_3);
            } else if(TheApp.theme == 4) {
                linearLayout.setBackgroundResource(R.drawable.button_shape_4);
            }
            TextView tvParamName = new TextView(getContext());
            tvParamName.setLayoutParams(textViewParams);
            tvParamName.setGravity(Gravity.CENTER);
            tvParamName.setText(R.string.cmd);
            tvParamName.setLines(1);
            tvParamName.setTextSize(12);
            // odbNames and odbValues are filled in tile order, so index i in either list is tile i
            // and position i in the stored command list.
            odbNames.add(tvParamName);

            final TextView tvParamValue = new TextView(getContext());
            tvParamValue.setLayoutParams(textViewParams);
            tvParamValue.setText("--");
            tvParamValue.setTypeface(customFont);
            tvParamValue.setTextColor(getResources().getColor(R.color.colorParamValue));
            tvParamValue.setGravity(Gravity.CENTER);
            tvParamValue.setLines(1);
            tvParamValue.setSingleLine(true);
            // Selecting the view together with MARQUEE ellipsizing lets a value too long for one
            // line scroll instead of being cut off.
            tvParamValue.setSelected(true);
            tvParamValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tvParamValue.setTextSize(18);
            odbValues.add(tvParamValue);

            linearLayout.addView(tvParamName);
            linearLayout.addView(tvParamValue);

            linearLayout.setClickable(true);
            // The captured loop index goes out as cmdIndex, so the picker's result tells
            // onActivityResult which tile changed.
            final int finalI = i;
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(ODBFragment.this.getActivity(), CommandSelectActivity.class);
                    i.putExtra("cmdIndex", finalI);
                    startActivityForResult(i, REQ_SELECT_CMD);
                }
            });

            // Tiles 0–2 fill the first row, 3–5 the second and 6–8 the third. For example, i = 4
            // lands in the middle of llODBParams2.
            switch (i) {
                case 0:
                case 1:
                case 2:
                    llODBParams1.addView(linearLayout);
                    break;
                case 3:
                case 4:
                case 5:
                    llODBParams2.addView(linearLayout);
                    break;
                case 6:
                case 7:
                case 8:
                    llODBParams3.addView(linearLayout);
                    break;
            }
        }

        // updateButtons reads stored positions 0 to 8. With fewer than nine stored entries it
        // throws IndexOutOfBoundsException, which is caught so the view still builds. Tiles before
        // the failing index get labels and the rest keep the default text.
        try {
            updateButtons();
        } catch (IndexOutOfBoundsException iobe) {
            iobe.printStackTrace();
        }

        btnODBStart = view.findViewById(R.id.btnODBStart);
        // The label follows odbRunning, so a recreated view shows the current state.
        btnODBStart.setText(odbRunning ? getString(R.string.stop) : getString(R.string.start));

        btnODBStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is only assigned in onResume; until then a tap does nothing.
                if (mOnStartButtonClickListener != null) {
                    mOnStartButtonClickListener.onStartButtonClick(odbRunning);
                }
            }
        });

        // Same theme mapping as the tiles, applied to the start button and the diagnostic block.
        if(TheApp.theme == 1){
            btnODBStart.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            rlDiagnostic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
        }else if(TheApp.theme == 2) {
            btnODBStart.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            rlDiagnostic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
        }else if(TheApp.theme == 3) {
            btnODBStart.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            rlDiagnostic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
        }else if(TheApp.theme == 4){
            btnODBStart.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            rlDiagnostic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
        }

        rlDiagnostic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ODBFragment.this.getActivity(), DiagnosticActivityObsolete.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // The receiver is created once and reused. It is registered on every resume with the
        // service's status filter, which pairs with the unregister in onPause.
        super.onResume();
        if (serviceStatusReceiver == null) {
            serviceStatusReceiver = new ODBServiceStatusReceiver(this);
        }
        if (mOnStartButtonClickListener == null) {
            mOnStartButtonClickListener = this;
        }
        if (getActivity() != null) {
            getActivity().registerReceiver(serviceStatusReceiver, ObdGatewayService.statusFilter);
            Utils.setOBDActivity(getActivity(), "MainActivityObsolete");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only when both the activity and the receiver exist, mirroring the
        // registration guard.
        if (getActivity() != null && serviceStatusReceiver != null) {
            getActivity().unregisterReceiver(serviceStatusReceiver);
        }
    }

    /**
     * A purchase hides the buy overlay and no purchase shows it. If the view has not been built
     * yet, the call has no effect.
     */
    public void setObdPurchased(boolean b) {
        if (rlODBBlock != null) {
            rlODBBlock.setVisibility(b ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker replies with RESULT_OK are handled. Missing extras default to 0, meaning
        // tile 0 and command ordinal 0.
        if(resultCode == Activity.RESULT_OK && requestCode == REQ_SELECT_CMD){
            int index = data.getIntExtra("cmdIndex", 0);
            int cmd = data.getIntExtra("cmd", 0);
            SQLManager sqlManager = new SQLManager();
            // A tile past the stored ones gets the next free row, as the systems page adds them.
            if (index >= getCmdList().size())
                sqlManager.addOdbButtonGeneral(getCmdList().size(), cmd, getContext());
            else
                sqlManager.updateOdbButtonGeneral(index, cmd, getContext());
            // The whole list is reloaded from the database so cmdList matches the stored order
            // before the labels are redrawn.
            cmdList = sqlManager.loadOdbButtonsGeneral(getContext());
            try {
                updateButtons();
            } catch (IndexOutOfBoundsException iobe) {
                iobe.printStackTrace();
            }
        }
    }

    /**
     * Loads once from SQLManager and then returns the cached list until onActivityResult replaces
     * it.
     */
    private List<Integer> getCmdList() {
        if(cmdList == null){
            cmdList = new SQLManager().loadOdbButtonsGeneral(getContext());
        }
        return cmdList;
    }

    private int getCmdIndex(String cmd) {
        // Each stored entry is an ordinal into AvailableCommandNames. indexOf returns the first
        // tile holding that command, so a command placed on two tiles only updates the first.
        // Returns -1 when no tile shows it. cmd is the enum name or its label.
        for (Integer c: getCmdList()) {
            if(AvailableCommandNames.values()[c].name().equals(Utils.LookUpCommand(cmd)))
                return getCmdList().indexOf(c);
        }
        return -1;
    }

    /**
     * Runs when an activity is attached, or when odbNames is null; in the second case the inner
     * null check skips every tile. Each label goes ordinal, then enum name, then display label: a
     * stored 3 becomes AvailableCommandNames.values()[3].name() passed to
     * Utils.getCommandLabelOnId.
     */
    public void updateButtons(){
        if(getActivity() != null || odbNames == null) {
            for (int i = 0; i < 9; i++) {
                TextView view = null;
                if(odbNames != null){
                    view = odbNames.get(i);
                }
                if (view != null) {
                    view.setText(Utils.getCommandLabelOnId(AvailableCommandNames.values()[getCmdList().get(i)].name()));
                }
            }
        }
    }

    /**
     * Uses the same tile lookup as updateValue but reads the job's formatted result. It does not
     * touch the gauges.
     */
    public void updateJob(ObdCommandJob job){
        Log.d(TAG, "updateJob " + job.getCommand().getName());
        String cmd = job.getCommand().getName();
        TextView view;
        int index = getCmdIndex(cmd);
        if(index >= 0) {
            if (index < odbValues.size()) {
                view = odbValues.get(index);
                if (view != null) {
                    String res = job.getCommand().getFormattedResult();
                    // A result with a dot is parsed and cast to int, which truncates toward zero:
                    // "87.6" shows as "87". If parsing fails, the raw text is shown instead.
                    if (res.contains(".")) {
                        try {
                            res = String.format(Locale.getDefault(), "%d", (int) Double.parseDouble(res));
                            view.setText(res);
                        } catch (Exception e) {
                            view.setText(res);
                        }
                    } else {
                        view.setText(job.getCommand().getFormattedResult());
                    }
                }
            }
        }

    }

    public void updateValue(String cmd, String res){
        TextView view;
        // intResult stays 0 whenever res is not a plain integer. For example, "12.5" or "NOT
        // SUPPORTED" make Integer.parseInt throw, so an RPM or speed gauge drops to 0.
        int intResult = 0;
        try {
            intResult = Integer.parseInt(res);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try{
            // Gauges are updated first, and the same command can also sit on a tile, so both paths
            // can run for one result.
            if(cmd.equals(AvailableCommandNames.ENGINE_RPM.toString())){
                updateRPM(intResult);
            } else if(cmd.equals(AvailableCommandNames.SPEED.toString())){
                updateSpeed(intResult);
            } else if(cmd.equals(AvailableCommandNames.FUEL_LEVEL.toString())){
                updateGas(res);
            }

            // Only the first tile holding this command is updated. An index of -1 or one past the
            // built tiles is skipped.
            int index = getCmdIndex(cmd);
            if(index >= 0) {
                if (index < odbValues.size()) {
                    view = odbValues.get(index);
                    if (view != null) {
                        if (res.contains(".")) {
                            try {
                                res = String.format(Locale.getDefault(), "%d", (int) Double.parseDouble(res));
                                view.setText(res);
                            } catch (Exception e) {
                                view.setText(res);
                            }
                        } else {
                            view.setText(res);
                        }
                    }
                }
            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the text unchanged, so a decimal fuel value is not truncated the way tile values are.
     */
    public void updateGas(String gas){
        tvFuel.setText(gas);
    }

    /**
     * Moves the gauge and also writes the target speed into tvSpeed directly. The gauge's listener
     * then keeps rewriting tvSpeed while the needle animates.
     */
    public void updateSpeed(int speed){
        if(speedView != null) {
            speedView.speedTo(speed);
            tvSpeed.setText(String.valueOf(speed));
        }
    }

    public void updateRPM(int rpm){
        if(rpmView != null){
            // The gauge animates toward the value within its 0–8000 scale.
            rpmView.speedTo(rpm);
        }
    }

    public boolean isOdbRunning() {
        return odbRunning;
    }

    /**
     * Turning running off resets speed, RPM and fuel to zero, so stale readings don't stay on
     * screen after a stop or an error.
     */
    public void setOdbRunning(boolean stat) {
        this.odbRunning = stat;
        if (btnODBStart != null) {
            btnODBStart.setText(stat ? "Stop" : "Start");
        }
        if(!stat){
            updateSpeed(0);
            updateRPM(0);
            updateGas("0");
        }
    }

    /**
     * Returns false for a finishing or destroyed activity, a null context, or a fragment that is
     * not added or is being removed. Because && binds tighter than ||, a null fragment skips the
     * fragment checks altogether.
     */
    public static boolean isContextValid(Context context, Fragment fragment) {
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }
        return context != null && (fragment == null || fragment.isAdded() && !fragment.isRemoving());
    }

    @Override
    public void onStatUpdated() {

    }

    /**
     * Only the three service action strings are acted on, and any other state is ignored. The
     * running flag changes whether or not a toast can be shown.
     */
    @Override
    public void onStatusReceived(String state) {
        switch (state) {
            case "ru.zenmerel.cardashboard.io.SERVICE_STARTED":
                Log.v("ODBFragment", "Service started");
                if (isContextValid(getActivity(), this)) {
                    Toast.makeText(getActivity(), "Connection established", Toast.LENGTH_SHORT).show();
                }

                setOdbRunning(true);
                break;
            case "ru.zenmerel.cardashboard.io.SERVICE_STOPPED":
                Log.v("ODBFragment", "Service stopped");
                setOdbRunning(false);
                if (isContextValid(getActivity(), this)) {
                    Toast.makeText(getActivity(), "Connection stopped", Toast.LENGTH_LONG).show();
                }
                break;
            case "ru.zenmerel.cardashboard.io.SERVICE_ERROR":
                Log.v("ODBFragment", "Service error");

                setOdbRunning(false);
                if (isContextValid(getActivity(), this)) {
                    Toast.makeText(getActivity(), "Error establishing connection", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onResult(String name, String result, String formattedResult, String mesUnit) {
        Log.v("ODBFragment", "onResult");
        updateValue(name, result);
    }

    @Override
    public void onNotSupported(String name) {
        // Tiles holding this command show "NOT SUPPORTED". If the command is RPM or speed, its
        // gauge goes to 0 because the text does not parse.
        updateValue(name, "NOT SUPPORTED");
    }

    @Override
    public void onStartButtonClick(boolean odbRunning) {
        if (odbRunning) {
            stopODB();
        } else {
            startODB();
        }
    }


    private void startODB() {
        // Both values come from default shared preferences. The connection type falls back to
        // "Bluetooth" when unset.
        String remoteDevice = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("bluetooth_list_preference", "");
        String connection = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("connection_type_selector", "Bluetooth");
        // An empty preference means no Bluetooth adapter has been chosen, so the user is sent to
        // settings instead of starting the service. A Wi-Fi adapter needs none.
        if (remoteDevice.isEmpty() && !connection.equals("WiFi")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage(R.string.need_select_obd);
            alertDialog.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.openSettings(getActivity());

                }
            });
            alertDialog.setNegativeButton(R.string.cancel, null);
            alertDialog.create().show();
        } else {
            // Starts the gateway service with the restart action.
            Intent intent = new Intent(getActivity(), ObdGatewayService.class);
            intent.setAction("ru.zenmerel.cardashboard.io.ACTION_RESTART");
            getActivity().startService(intent);
            // The service takes the page's parameters after the restart.
            Utils.setOBDActivity(getActivity(), "MainActivityObsolete");
            // Marks the connection as running before the service reports back. A later
            // SERVICE_ERROR or SERVICE_STOPPED broadcast sets it back to false.
            setOdbRunning(true);
        }
    }

    /**
     * odbRunning is not changed here; the SERVICE_STOPPED broadcast clears it through
     * onStatusReceived.
     */
    private void stopODB() {
        Intent intent = new Intent(getActivity(), ru.zenmerel.dacarpro.io.ObdGatewayService.class);
        intent.setAction("ru.zenmerel.cardashboard.io.ACTION_STOP");
        getActivity().startService(intent);
    }

}
