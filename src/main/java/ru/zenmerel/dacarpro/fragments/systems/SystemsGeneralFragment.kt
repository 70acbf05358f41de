/*
 * Shows a single-column list of user-chosen OBD command slots and fills each slot with the latest
 * value reported by the OBD service. The slots come from SQLManager as ordinals of
 * AvailableCommandNames. refresh reloads them, resets every value to "--", queues each command
 * through Utils.addCommand and rebuilds the adapter. Tapping a slot opens CommandSelectActivity,
 * and its result either appends or replaces a slot before refreshing again.
 * ODBServiceStatusReceiver is created in onActivityCreated, registered in onResume and
 * unregistered in onPause, and it calls onResult, which writes values by slot position.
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
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.activities.CommandSelectActivity
import ru.zenmerel.dacarpro.adapters.ODBSystemsValueAdapter
import ru.zenmerel.dacarpro.classes.RecyclerItemClickListener
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class SystemsGeneralFragment : Fragment(), ODBServiceStatusReceiver.IOBDStatusListener {
    private var odbServiceStatusReceiver: ODBServiceStatusReceiver? = null
    private var adapter: ODBSystemsValueAdapter? = null
    override fun onStatUpdated() {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        odbServiceStatusReceiver = ODBServiceStatusReceiver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_systems_general, container, false)
    }

    /**
     * names holds AvailableCommandNames ordinals, one per slot, and results and units are kept the
     * same length and indexed by the same slot position.
     */
    internal var names:ArrayList<Int>?=null
    internal var results:ArrayList<String>?=null
    internal var units:ArrayList<String>?=null
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && reqCode == REQ_SELECT_CMD) {
            // cmdIndex is read back as the slot position and cmd as the chosen ordinal, and each
            // defaults to 0 when the extra is absent.
            val itemIndex = data!!.getIntExtra("cmdIndex", 0)
            val cmd = data.getIntExtra("cmd", 0)

            // A position one past the last slot means a new slot: with names [3, 7], itemIndex 2
            // adds a row while itemIndex 1 overwrites the second one. If names is still null,
            // every result takes the update path.
            if (names != null && itemIndex == names!!.size) {
                SQLManager().addOdbButtonGeneral(itemIndex, cmd, context!!)
                refresh()
            } else {
                SQLManager().updateOdbButtonGeneral(itemIndex, cmd, context!!)
                refresh()
            }
        }
    }

    private fun refresh() {
        // Slots are reloaded from storage on each call, so results and units are rebuilt from
        // scratch and earlier values are dropped.
        names = SQLManager().loadOdbButtonsGeneral(context!!)
        results = ArrayList()
        units = ArrayList()

        val layoutManager = GridLayoutManager(context, 1)
        view!!.findViewById<RecyclerView>(R.id.rvCommands).layoutManager = layoutManager

        // The adapter is set at the end of refresh, so only the first refresh of this list adds the
        // tap listener; another one each time would pile up.
        val rv = view!!.findViewById<RecyclerView>(R.id.rvCommands)
        if (rv.adapter == null) rv.addOnItemTouchListener(
            RecyclerItemClickListener(context, rv, object : RecyclerItemClickListener.OnItemClickListener {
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

        // Each slot shows "--" until onResult delivers its value, and its command is handed to
        // Utils.addCommand by enum name.
        if (names != null)
            for (cmd in names!!) {
                if (results != null) results!!.add("--")
                if (units != null) units!!.add("--")

                Utils.addCommand(context, AvailableCommandNames.values()[cmd].name)
            }

        adapter = ODBSystemsValueAdapter(context!! , names!! , results!! , units!! , 1)
        view!!.findViewById<RecyclerView>(R.id.rvCommands).adapter = adapter
    }
    override fun onResume() {
        super.onResume()
        // The receiver is registered before refresh queues the commands, and onPause unregisters
        // it, so these two calls must stay paired.
        if (context != null) context?.registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter)
        refresh()
    }

    override fun onPause() {

        if (context != null) context!!.unregisterReceiver(odbServiceStatusReceiver)

        super.onPause()
    }
    override fun onStatusReceived(status: String) {

    }

    /**
     * Returns the position of the last slot whose command name equals cmdId, or -1 if none
     * matches: with names [4, 9, 4] and cmdId naming ordinal 4, the result is 2.
     */
    private fun getCmdIndex(cmdId: String): Int {
        var res = -1

        var i = 0
        if (names != null) for (cmd in names!!) {
            if (AvailableCommandNames.values()[cmd].name == cmdId) res = i
            i++
        }
        return res
    }
    override fun onResult(cmdId: String, cmdResult: String, formattedResult: String, cmdResultUnit: String) {
        try {
            var i = 0
            // Every slot holding the matching command is updated, and the adapter is updated once
            // per matching slot rather than once per call.
            if (names != null) for (cmd in names!!) {
                if (AvailableCommandNames.values()[cmd].name == cmdId) {
                    if (results != null) results!!.set(i, formattedResult)
                    if (units != null) units!!.set(i, "")
                    (view!!.findViewById<RecyclerView>(R.id.rvCommands).adapter as ODBSystemsValueAdapter).updateItems(names!!, results!!, units!!)
                }
                i++
            }
        } catch (e: Exception) {
          e.printStackTrace()
        }
    }

    override fun onNotSupported(cmdId: String) {
    }

    companion object {
        /**
         * This request code ties CommandSelectActivity results back to this fragment in
         * onActivityResult.
         */
        private val REQ_SELECT_CMD = 1009
    }
}
