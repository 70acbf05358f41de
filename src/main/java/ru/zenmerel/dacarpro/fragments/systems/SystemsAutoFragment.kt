/*
 * Shows the stored OBD command slots as a one-column list, where each row reads "--" until a
 * reading for its command arrives. onCreateView builds the status receiver, onStart registers it
 * and calls refresh, and onStop unregisters it, so readings reach onResult only while the fragment
 * is started. names, results and units are parallel lists in which index i of each describes row
 * i, and refresh rebuilds all three from SQLManager. Tapping a row opens CommandSelectActivity
 * with that position, and onActivityResult stores the chosen command before refreshing again.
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

import java.util.ArrayList

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.activities.CommandSelectActivity
import ru.zenmerel.dacarpro.adapters.ODBCommandValueAdapter
import ru.zenmerel.dacarpro.classes.RecyclerItemClickListener
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver.IOBDStatusListener

class SystemsAutoFragment : Fragment(), IOBDStatusListener {
    /**
     * Created in onCreateView and registered in onStart, so onStart and onStop rely on
     * onCreateView having run first.
     */
    private lateinit var mOdbServiceStatusReceiver: ODBServiceStatusReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mOdbServiceStatusReceiver = ODBServiceStatusReceiver(this@SystemsAutoFragment)
        return inflater.inflate(R.layout.fragment_systems_auto, container, false)

    }

    /**
     * Acts only on an OK result for REQ_SELECT_CMD; a missing extra is read as 0.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK && reqCode == REQ_SELECT_CMD) {
            val cmdIndex = data!!.getIntExtra("cmdIndex", 0)
            val buttonCmd = data.getIntExtra("cmd", 0)

            // An index equal to names.size points one past the last row (e.g. 4 with four slots
            // loaded), so it is stored as a new slot; any other index overwrites that existing
            // slot.
            if (cmdIndex == names.size) {////если добавляется новая ячейка
                val sqm = SQLManager()
                sqm.addOdbButtonAuto(cmdIndex, buttonCmd, context!!)
                refresh()
            } else { ////если изменяется существующая

                val sqm = SQLManager()
                sqm.updateOdbButtonAuto(cmdIndex, buttonCmd, context!!)
                refresh()
            }
        }
    }

    private fun refresh() {

        // Fresh lists replace the old ones, and the loop below gives each one "--" per loaded
        // slot, keeping them the same length as names.
        results = ArrayList()
        units = ArrayList()

        val layoutManager = GridLayoutManager(context, 1)
        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.rvCommands)
        mRecyclerView.layoutManager = layoutManager



        // The adapter is set at the end of refresh, so only the first refresh of this list adds the
        // tap listener; another one each time would pile up.
        if (mRecyclerView.adapter == null) mRecyclerView.addOnItemTouchListener(//добавляем обработчик нажатий
                RecyclerItemClickListener(context, mRecyclerView, object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(v: View, position: Int) {
                        val i = Intent(context, CommandSelectActivity::class.java)
                        i.putExtra("cmdIndex", position)
                        startActivityForResult(i, REQ_SELECT_CMD)
                    }

                    override fun onLongItemClick(v: View, position: Int) {

                    }
                }))


        val sqm = SQLManager()
        names = sqm.loadOdbButtonsAuto(context!!)

        // Each stored value is an ordinal into AvailableCommandNames.values(), and its enum name
        // is what onResult later compares cmdId against.
        for (cmdNum in names) {

            results?.add("--")
            units?.add("--")

            Utils.addCommand(context, AvailableCommandNames.values()[cmdNum].name)
        }

        // The adapter is built over the same list objects that onResult later edits and passes
        // back through updateItems.
        adapter = ODBCommandValueAdapter(context!!, names, results!!, units!!, 1)
        requireView().findViewById<RecyclerView>(R.id.rvCommands).adapter = adapter

    }

    override fun onStart() {
        super.onStart()
        // Registered before refresh and undone in onStop, so each start is paired with one
        // unregister.
        context?.registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter)
        refresh()
    }

    override fun onStop() {
        context?.unregisterReceiver(mOdbServiceStatusReceiver)
        super.onStop()
    }

    override fun onStatUpdated() {

    }

    override fun onStatusReceived(status: String) {

    }

    /**
     * Every row whose command name equals cmdId gets formattedResult and an empty unit, and
     * position advances for every row so it stays the row index. With names [5, 2, 5] and a
     * reading for ordinal 5, rows 0 and 2 change, and the adapter is updated once per match.
     */
    override fun onResult(cmdId: String, cmdResult: String, formattedResult: String, cmdResultUnit: String) {
        Log.d("OBDRESULT", cmdId + " | " + cmdResult + " | " + cmdResultUnit + " | " + formattedResult)
        var position = 0;
        for (id in names) {
            if (AvailableCommandNames.values()[id].name == cmdId) {
                results?.set(position, formattedResult)
                units?.set(position, "")

                val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvCommands)
                val listAdapter = recyclerView.adapter as ODBCommandValueAdapter
                listAdapter.updateItems(names, results!!, units!!)
            }
            position++;
        }
    }


    /**
     * Returns the last row whose command name equals cmdId, or -1 when none does; with names [5,
     * 2, 5] and ordinal 5 it gives 2.
     */
    private fun getCmdIndex(cmdId: String): Int {
        var res = -1
        var index = 0
        for (id in names) {
            if (AvailableCommandNames.values()[id].name == cmdId) {
                res = index
            }
            index++
        }
        return res
    }

    override fun onNotSupported(cmdId: String) {

    }

    /**
     * Null until the first refresh; index i holds the value shown for row i of names.
     */
    private var results: ArrayList<String>? = null
    internal var units: ArrayList<String>? = null

    private lateinit var names: ArrayList<Int>

    internal var adapter: ODBCommandValueAdapter? = null

    companion object {
        private const val REQ_SELECT_CMD = 1012
    }
}
