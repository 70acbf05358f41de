/*
 * Lists every OBD command from AvailableCommandNames in a three-column grid with its latest value
 * and unit. On each start the activity registers a receiver for ObdGatewayService status
 * broadcasts. It then rebuilds the grid, requesting every command through Utils.addCommand and
 * filling "--" placeholders. onResult and onNotSupported find the command's slot by name,
 * overwrite that slot in the shared results and units lists, and refresh only that cell. A
 * command's slot is its enum ordinal, so the grid, both lists and getCmdIndex all follow the enum
 * order.
 */
package ru.zenmerel.dacarpro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.util.ArrayList;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.adapters.ODBCommandValueAdapter;
import ru.zenmerel.dacarpro.io.ObdGatewayService;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver;

public class OBDTableActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {
    private static final String TAG = "OBDTableActivity";
    ODBServiceStatusReceiver mOdbServiceStatusReceiver;
    RecyclerView rvCommands;
    ODBCommandValueAdapter adapter;
    ArrayList<String> results;
    ArrayList<String> units;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obdtable);
        // Created once here; it is registered in onStart and unregistered in onStop.
        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);
        rvCommands = (RecyclerView) findViewById(R.id.rvCommands);
    }

    private void refresh() {
        results = new ArrayList<>();
        units = new ArrayList<>();
        // Three cells per row; the same count of 3 is also passed to the adapter.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        rvCommands.setLayoutManager(layoutManager);
        ArrayList<Integer> cmd_index = new ArrayList<>();
        for (AvailableCommandNames cmd :
                AvailableCommandNames.values()) {
            // Since ordinal equals the loop position, entry i of cmd_index, results and units all
            // belong to the same command.
            cmd_index.add(cmd.ordinal());
            // Each enum constant's name is sent as the command id, and results come back under
            // that id, which getCmdIndex matches.
            Utils.addCommand(this, cmd.name());
            results.add("--");
            units.add("--");
        }
        // Later results are written into results and units, followed by notifyItemChanged on the
        // matching position.
        adapter =
                new ODBCommandValueAdapter(OBDTableActivity.this, cmd_index, results, units, 3, cmd_index.size());
        rvCommands.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before refresh queues the commands means replies to those requests are not
        // missed.
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);
        refresh();

    }

    @Override
    protected void onStop() {
        unregisterReceiver(mOdbServiceStatusReceiver);
        super.onStop();
    }

    @Override
    public void onStatusReceived(String status) {
        Log.v(TAG, "onStatusReceived");
    }

    @Override
    public void onStatUpdated() {

    }

    private int getCmdIndex(String cmdId) {
        // Linear scan by name that keeps the last match. An id that is not an enum name returns
        // -1, and both callers then ignore the broadcast.
        int res = -1;
        for (int i = 0; i < AvailableCommandNames.values().length; i++) {
            AvailableCommandNames cmd = AvailableCommandNames.values()[i];
            if (cmdId.equals(cmd.name())) res = i;
        }
        return res;
    }

    @Override
    public void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit) {
        Log.v(TAG, "onResult: " + cmdId + " " + cmdResult + " " + formattedResult);
        int index = getCmdIndex(cmdId);
        if (index >= 0) {
            // The raw result, not the formatted one, goes into the grid.
            results.set(index, cmdResult);
            units.set(index, cmdResultUnit);
            Log.v(TAG, "index = " + index + " " + results.get(index));
            if (adapter != null) {
                adapter.notifyItemChanged(index);
            }

        }
    }

    @Override
    public void onNotSupported(String cmdId) {
        int index = getCmdIndex(cmdId);
        Log.v(TAG, "Not supported cmd " + cmdId);
        if (index >= 0) {
            // The cell text is replaced with a marker and the unit reset, so the command stays in
            // the grid at its slot.
            results.set(index, "NOT SUPPORTED");
            units.set(index, "--");
            Log.v(TAG, "NOT SUPPORTED index = " + index + " " + results.get(index));
            if (adapter != null) {
                adapter.notifyItemChanged(index);
            }
        }
    }
}
