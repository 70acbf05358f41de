/*
 * Shows a pass or fail verdict for five vehicle systems from OBD results. onActivityCreated
 * collects five status tickers and five progress bars and builds the status receiver with this
 * fragment as its listener. onStart registers that receiver, resets the display to "READING" with
 * spinners, and three seconds later queues five commands with ObdGatewayService through intents.
 * onResult keeps the latest trouble code list. When the DTC count arrives, it paints every system
 * green or marks the systems of the listed codes red, then hides the spinners. onStop unregisters
 * the receiver that onStart registered.
 */
package ru.zenmerel.dacarpro.fragments.diagnostic

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.robinhood.ticker.TickerUtils
import com.robinhood.ticker.TickerView

import java.util.Random

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.activities.DiagnosticActivity
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class SystemsCheckingFragment : Fragment(), ODBServiceStatusReceiver.IOBDStatusListener {
    private val TAG = "SystemsCheckingFragment"
    private lateinit var odbServiceStatusReceiver: ODBServiceStatusReceiver
    internal var progresses: List<ProgressBar>? = null
    internal var statuses: List<TickerView>? = null
    /** The codes of the last TROUBLE_CODES result, which refresh queues before DTC_NUMBER. */
    private var troubleCodes = listOf<String>()

    override fun onStatUpdated() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diagnostic_systems, container, false)
    }
    
    @SuppressLint("ResourceType")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        odbServiceStatusReceiver = ODBServiceStatusReceiver(this)

        val engineStatus = view!!.findViewById<TickerView>(R.id.engineStatus)
        val transmissionStatus = view!!.findViewById<TickerView>(R.id.transmissionStatus)
        val fuelStatus = view!!.findViewById<TickerView>(R.id.fuelStatus)
        val electricityStatus = view!!.findViewById<TickerView>(R.id.electricityStatus)
        val otherStatus = view!!.findViewById<TickerView>(R.id.otherStatus)

        // The order must match the indexes that system() returns: 0 engine, 1 transmission, 2
        // fuel, 3 electricity and 4 other. Reordering these views would mark the wrong system as
        // failed.
        statuses = listOf(
                engineStatus,
                transmissionStatus,
                fuelStatus,
                electricityStatus,
                otherStatus
        )

        val progressIndicator1 = view!!.findViewById<ProgressBar>(R.id.progressIndicator1)
        val progressIndicator2 = view!!.findViewById<ProgressBar>(R.id.progressIndicator2)
        val progressIndicator3 = view!!.findViewById<ProgressBar>(R.id.progressIndicator3)
        val progressIndicator4 = view!!.findViewById<ProgressBar>(R.id.progressIndicator4)
        val progressIndicator5 = view!!.findViewById<ProgressBar>(R.id.progressIndicator5)


        progresses = listOf(
                progressIndicator1,
                progressIndicator2,
                progressIndicator3,
                progressIndicator4,
                progressIndicator5
        )
        prepareReading()
    }

    private fun prepareReading() {
        for(progress in progresses!!) {
            progress.visibility = View.VISIBLE
        }
        for(status in statuses!!) {
            status.visibility = View.VISIBLE
            status.setCharacterLists(TickerUtils.provideAlphabeticalList())
            status.text = "READING"
        }
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {

    }

    private fun refresh() {
        Log.v(TAG, "refresh")

        // Each lookup is forced with !!. If Utils.LookUpCommand cannot resolve a name, a
        // NullPointerException is thrown here and the remaining commands are never queued.
        val TROUBLE_CODES = Utils.LookUpCommand(AvailableCommandNames.TROUBLE_CODES.value)
        addCommand(TROUBLE_CODES!!)

        val DISTANCE_TRAVELED_MIL_ON = Utils.LookUpCommand(AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON.value)
        addCommand(DISTANCE_TRAVELED_MIL_ON!!)

        // The marking in onResult uses whatever troubleCodes holds when this result arrives. If no
        // new TROUBLE_CODES result has come in by then, the previous list stays in effect.
        val DTC_NUMBER = Utils.LookUpCommand(AvailableCommandNames.DTC_NUMBER.value)
        addCommand(DTC_NUMBER!!)

        val VIN = Utils.LookUpCommand(AvailableCommandNames.VIN.value)
        addCommand(VIN!!)

        val FUEL_CONSUMPTION_RATE = Utils.LookUpCommand(AvailableCommandNames.FUEL_CONSUMPTION_RATE.value)
        addCommand(FUEL_CONSUMPTION_RATE!!)
    }

    private fun addCommand(cmdId: String) {
        Log.v(TAG, cmdId)
        if(context != null){
            val intent = Intent(context!!, ObdGatewayService::class.java)
            intent.action = "ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND"
            intent.putExtra("cmdId", cmdId)
            context?.startService(intent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast assumes the host is DiagnosticActivity and throws ClassCastException under any
        // other activity.
        this.view!!.findViewById<TextView>(R.id.seeErrors).setOnClickListener {
            (activity as DiagnosticActivity).showErrors()
        }
        this.view!!.findViewById<TextView>(R.id.tvCarService).setOnClickListener{
            Utils.callCarServiceActivity(context)
        }
    }

    override fun onStart() {
        super.onStart()

        if(context != null) {
            context!!.registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter)
        }

        prepareReading()
        // Handler() binds to the looper of the calling main thread, so refresh runs on the UI
        // thread after the 3000 ms delay.
        Handler().postDelayed({
            refresh()
        }, 3000) // 3 secs
    }

    override fun onStop() {

        if(context != null) {
            context!!.unregisterReceiver(odbServiceStatusReceiver)
        }
        super.onStop()
    }

    override fun onStatusReceived(status: String) {
    }

    fun rand(s:Int, e:Int):Int{
        // Returns a value from s to e inclusive: rand(1, 3) computes nextInt(3) + 1, giving 1, 2
        // or 3. If e is below s, the bound is zero or negative and nextInt throws
        // IllegalArgumentException.
        return Random().nextInt(e+1-s)+s

    }

    /**
     * The index in statuses of the system a trouble code belongs to, by its letter and third
     * character: P0x0-P0x2 fuel and air, P0x3-P0x5 engine (ignition, emissions, idle), P0x6 and U
     * electrics, P0x7-P0x9 transmission; body, chassis and the rest other.
     */
    fun system(code: String): Int = when {
        // Strings that are not P codes, such as B, C or lowercase codes, fall to other, as do
        // strings shorter than three characters. Example: "P0171" has '1' at index 2 and maps to
        // fuel (2), while "P0700" maps to transmission (1).
        code.startsWith("U") -> 3
        !code.startsWith("P") || code.length < 3 -> 4
        code[2] in '0'..'2' -> 2
        code[2] in '3'..'5' -> 0
        code[2] == '6' -> 3
        code[2] in '7'..'9' -> 1
        else -> 4
    }

    override fun onResult(cmdId: String, cmdResult: String, formattedResult: String, cmdResultUnit: String) {
        // Blank lines are dropped, so "P0301\n\nP0171\n" yields two codes. This list stays until
        // the next TROUBLE_CODES result replaces it.
        if (cmdId == "TROUBLE_CODES") troubleCodes = formattedResult.split("\n").filter { it.isNotBlank() }
        // Only the DTC_NUMBER result changes the display, marking the systems of the codes read.
        if (cmdId == "DTC_NUMBER"){
            Log.v(TAG, "DTC_NUMBER $cmdResult")
            val isMil = formattedResult.startsWith("MIL is ON")
            var DTC_NUMBER = 0
            try {
                // A non-numeric count leaves DTC_NUMBER at 0, which falls through to the all-OK
                // branch. Example: "3" parses to 3 and takes the fail-marking branch.
                DTC_NUMBER = Integer.parseInt(cmdResult)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

            if (DTC_NUMBER > 0) {
                // Every system is reset to OK first, so only the indexes derived from troubleCodes
                // end up red. A repeated code, or two codes for one system, just marks the same
                // ticker twice.
                for (status in statuses!!) {
                    status.text = getString(R.string.ok)
                    status.setTextColor(Color.GREEN)
                }
                // Codes counted but not listed mark "other".
                for (failedIndex in troubleCodes.map { system(it.trim()) }.ifEmpty { listOf(4) }) {
                    // With codes P0301 and P0171 the indexes are 0 and 2, so engine and fuel show
                    // the fail text while the other three stay OK.
                    statuses!![failedIndex].text = getString(R.string.text_simple_fail)
                    statuses!![failedIndex].setTextColor(Color.RED)
                }
            } else {
                for (status in statuses!!) {
                    status.text = getString(R.string.ok)
                    status.setTextColor(Color.GREEN)
                }
            }

            for(progress in progresses!!) {
                // INVISIBLE rather than GONE keeps the spinners' layout space, so the status
                // tickers do not shift when reading ends.
                progress.visibility = View.INVISIBLE
            }
            for(status in statuses!!){
                status.visibility = View.VISIBLE
            }
        }
    }

    override fun onNotSupported(cmdId: String) {
    }
}
