/*
 * Shows the stored engine OBD command slots as a three-column grid, where each cell reads "--"
 * until a reading for its command arrives. The status receiver is made in onCreateView, registered
 * with a refresh in onResume and unregistered in onPause, so readings reach onResult only while
 * the fragment is resumed. names, results and units are parallel lists rebuilt from SQLManager on
 * each refresh. A tap opens CommandSelectActivity with the cell position, and onActivityResult
 * stores the chosen command as a new or changed slot before refreshing.
 */
package ru.zenmerel.dacarpro.fragments.systems

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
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

class SystemsDVSFragment : Fragment(), IOBDStatusListener {
    private lateinit var mOdbServiceStatusReceiver: ODBServiceStatusReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mOdbServiceStatusReceiver = ODBServiceStatusReceiver(this@SystemsDVSFragment)
        return inflater.inflate(R.layout.fragment_systems_dvs, container, false)

    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK && reqCode == REQ_SELECT_CMD) {
            val cmdIndex = data!!.getIntExtra("cmdIndex", 0)
            val buttonCmd = data.getIntExtra("cmd", 0)

            // If names is still null, the check fails and the selection goes to
            // updateOdbButtonEngine. Otherwise an index equal to names.size (e.g. 6 with six
            // slots) adds a slot, and any smaller one overwrites it.
            if (names != null && cmdIndex == names!!.size) {////если добавляется новая ячейка
                val sqm = SQLManager()
                sqm.addOdbButtonEngine(cmdIndex, buttonCmd, context!!)
                refresh()
            } else { ////если изменяется существующая

                val sqm = SQLManager()
                sqm.updateOdbButtonEngine(cmdIndex, buttonCmd, context!!)
                refresh()
            }
        }
    }

    private fun refresh() {
        results = ArrayList()
        units = ArrayList()
        // names is cleared here too and then replaced by the loaded list below, so results and
        // units get exactly one "--" per loaded slot.
        names = ArrayList()

        // Span count 3 lays the cells out in three columns, while position stays the flat index
        // into names.
        val layoutManager = GridLayoutManager(context, 3)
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
        this.names = sqm.loadOdbButtonsEngine(context!!)

        for (cmdIndex in names!!) {
            results?.add("--")
            units?.add("--")

            // Each stored value is an ordinal into AvailableCommandNames.values(), and that enum
            // name is what onResult matches cmdId against.
            Utils.addCommand(context, AvailableCommandNames.values()[cmdIndex].name)
        }

        adapter = ODBCommandValueAdapter(context!!, names!!, results!!, units!!, 3, 20)


        requireView().findViewById<RecyclerView>(R.id.rvCommands).adapter = adapter
    }


    override fun onResume() {
        super.onResume()
        // Pairs with the unregister in onPause; refresh runs after registration on every resume.
        context?.registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter)
        refresh()

    }

    override fun onPause() {
        context?.unregisterReceiver(mOdbServiceStatusReceiver)
        super.onPause()
    }

    override fun onStatUpdated() {

    }

    override fun onStatusReceived(status: String) {

    }

    /**
     * Writes formattedResult into every cell whose command name equals cmdId, clears its unit, and
     * calls updateItems once per match. position counts every cell, so it stays aligned with
     * results.
     */
    override fun onResult(cmdId: String, cmdResult: String, formattedResult: String, cmdResultUnit: String) {
        var position = 0
        for (id in names!!) {
            if (AvailableCommandNames.values()[id].name == cmdId) {
                results?.set(position, formattedResult)
                units?.set(position, "")

                val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvCommands)
                val listAdapter = recyclerView.adapter as ODBCommandValueAdapter
                listAdapter.updateItems(names!!, results!!, units!!)
            }
            position++
        }

    }


    /**
     * Gives the last matching cell index, or -1 when none matches; with names [3, 7, 3] and
     * ordinal 3 it gives 2.
     */
    private fun getCmdIndex(cmdId: String): Int {
        var res = -1
        var index = 0
        for (id in names!!) {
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
     * Null before the first refresh; holds one shown value per entry of names.
     */
    private var results: ArrayList<String>? = null
    internal var units: ArrayList<String>? = null
    internal var names: ArrayList<Int>? = null

    internal var adapter: ODBCommandValueAdapter? = null

    companion object {
        private const val REQ_SELECT_CMD = 1010
    }


}
