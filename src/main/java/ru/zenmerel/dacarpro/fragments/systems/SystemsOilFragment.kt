/*
 * Shows a three-column grid of OBD command tiles and fills each tile with live results from the
 * OBD service. The tile slots are stored through SQLManager's fuel-button methods.
 * ODBServiceStatusReceiver is built in onCreateView, registered in onStart and unregistered in
 * onStop, and while registered it calls onResult. refresh loads the slot ordinals into names,
 * resets results and units to "--", queues every command with Utils.addCommand and installs a new
 * ODBCommandValueAdapter. Choosing a command for a tapped tile in CommandSelectActivity appends or
 * updates a slot, then triggers refresh.
 */
package ru.zenmerel.dacarpro.fragments.systems

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.activities.CommandSelectActivity
import ru.zenmerel.dacarpro.adapters.ODBCommandValueAdapter
import ru.zenmerel.dacarpro.classes.RecyclerItemClickListener
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class SystemsOilFragment : Fragment(), ODBServiceStatusReceiver.IOBDStatusListener {
    private var mOdbServiceStatusReceiver: ODBServiceStatusReceiver? = null

    override fun onStatUpdated() {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mOdbServiceStatusReceiver = ODBServiceStatusReceiver(this)
        return inflater.inflate(R.layout.fragment_systems_oil, container, false)
    }

    internal var adapter: ODBCommandValueAdapter? = null
    /**
     * names is lateinit and first assigned in refresh, so nothing may read it before onStart has
     * run refresh.
     */
    private lateinit var names: ArrayList<Int>
    private var results: ArrayList<String>? = null
    internal var units: ArrayList<String>? = null
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && reqCode == REQ_SELECT_CMD) {
            val itemIndex = data!!.getIntExtra("cmdIndex", 0)
            val cmd = data.getIntExtra("cmd", 0)

            // A position equal to the slot count adds a tile: with three tiles, itemIndex 3
            // appends a tile, while itemIndex 0 through 2 replaces one.
            if (itemIndex == names.size) {
                SQLManager().addOdbButtonFuel(itemIndex, cmd, context!!)
                refresh()
            } else {
                SQLManager().updateOdbButtonFuel(itemIndex, cmd, context!!)
                refresh()
            }
        }
    }
    private fun refresh() {
        results = ArrayList()
        units = ArrayList()

        // This grid uses three columns, and the adapter also receives 3 as its last argument.
        val layoutManager = GridLayoutManager(context, 3)
        view!!.findViewById<RecyclerView>(R.id.rvCommands).layoutManager = layoutManager

        // The adapter is set at the end of refresh, so only the first refresh of this list adds the
        // tap listener; another one each time would pile up.
        val rv = view!!.findViewById<RecyclerView>(R.id.rvCommands)
        if (rv.adapter == null) rv.addOnItemTouchListener(
            RecyclerItemClickListener(context,
                rv,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val intent = Intent(context, CommandSelectActivity::class.java)
                        intent.putExtra("cmdIndex", position)
                        startActivityForResult(intent, REQ_SELECT_CMD)
                    }

                    override fun onLongItemClick(view: View, position: Int) {
                        //Do nothing
                    }
                })
        )

        // Slots are loaded after the listener is attached but before the loop below, which reads
        // them.
        names = SQLManager().loadOdbButtonsFuel(context!!)

        // Every tile starts with "--", and its command is queued through Utils.addCommand by enum
        // name.
        for (cmd in names) {
            if (results != null) results!!.add("--")
            if (units != null) units!!.add("--")

            Utils.addCommand(context, AvailableCommandNames.values()[cmd].name)
        }

        adapter = ODBCommandValueAdapter(context!!, names, results!!, units!!, 3)
        view!!.findViewById<RecyclerView>(R.id.rvCommands).adapter = adapter
    }
    override fun onStart() {
        super.onStart()
        // Registration comes before refresh, and onStop undoes it, so onStart and onStop must stay
        // paired.
        context!!.registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter)
        refresh()
    }

    override fun onStop() {
        context!!.unregisterReceiver(mOdbServiceStatusReceiver)
        super.onStop()
    }

    override fun onStatusReceived(status: String) {

    }

    /**
     * Scans all slots and keeps the last match: for names [2, 5, 2] and the name of ordinal 2, it
     * returns 2, and with no match it returns -1.
     */
    private fun getCmdIndex(cmdId: String): Int {
        var res = -1

        var i = 0
        for (cmd in names) {
            if (AvailableCommandNames.values()[cmd].name == cmdId) res = i
            i++
        }
        return res
    }

    override fun onResult(cmdId: String, cmdResult: String, formattedResult: String, cmdResultUnit: String) {
        // Logs the id, raw result, unit and formatted result for every delivered result, whether
        // or not it matches a tile.
        Log.d("OBDRESULT", "$cmdId | $cmdResult | $cmdResultUnit | $formattedResult")
        var i = 0
        for (cmd in names) {
            // A command placed in several tiles updates each of them, with one adapter update per
            // matching tile.
            if (AvailableCommandNames.values()[cmd].name == cmdId) {
                if (results != null) results!!.set(i, formattedResult)
                // Tiles show the formatted value only, without a separate unit
                if (units != null) units!!.set(i, "")
                (view!!.findViewById<RecyclerView>(R.id.rvCommands).adapter as ODBCommandValueAdapter).updateItems(names, results!!, units!!)
            }
            // i follows the tile position through the loop, so results and units are written at
            // the same index as names.
            i++
        }
    }

    override fun onNotSupported(cmdId: String) {
    }

    companion object {
        /**
         * This request code identifies results from the CommandSelectActivity that this fragment
         * starts.
         */
        private val REQ_SELECT_CMD = 1011
    }
}
