/*
 * Lists the vehicle's trouble codes with their descriptions and lets the user ask for them to be
 * cleared. The status receiver is built in onActivityCreated, registered in onStart and
 * unregistered in onStop. Both onStart and the readErrors tap queue a TROUBLE_CODES command with
 * ObdGatewayService, and the resetErrors tap sends a raw command. onResult rewrites errorCodes and
 * errorsText from the TROUBLE_CODES result. It also shows a "Codes cleared" toast for any result
 * whose id starts with "Custom command".
 */
package ru.zenmerel.dacarpro.fragments.diagnostic

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.data.DTCDatabase
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class SystemsErrorsFragment : Fragment(), ODBServiceStatusReceiver.IOBDStatusListener {
    private val TAG = "SystemsErrorsFragment"
    private lateinit var odbServiceStatusReceiver: ODBServiceStatusReceiver


    override fun onStatUpdated() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diagnostic_systems_errors, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.v(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // Each tap queues one more TROUBLE_CODES command in addition to the one sent automatically
        // in onStart.
        this.view!!.findViewById<TextView>(R.id.readErrors).setOnClickListener {
            refresh()
        }
        // Sends the raw OBD-II mode 04 request, which asks the vehicle to clear its stored
        // diagnostic trouble codes.
        this.view!!.findViewById<TextView>(R.id.resetErrors).setOnClickListener {
            val intent = Intent(context, ObdGatewayService::class.java)
            intent.action = "ru.zenmerel.cardashboard.io.ACTION_ADD_RAW_CMD"
            intent.putExtra("cmd", "04")
            context?.startService(intent)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        odbServiceStatusReceiver = ODBServiceStatusReceiver(this)
    }

    private fun resetCodes() {
        val intent = Intent(context, ObdGatewayService::class.java)
        intent.action = "ru.zenmerel.cardashboard.io.ACTION_ADD_RAW_CMD"
        intent.putExtra("cmd", "04")
        context?.startService(intent)
    }

    private fun refresh() {
        val cmd = Utils.LookUpCommand(AvailableCommandNames.TROUBLE_CODES.value)
        // The !! throws NullPointerException if Utils.LookUpCommand has no id for TROUBLE_CODES.
        addCommand(cmd!!)
    }

    private fun addCommand(cmdId: String) {
        Log.v(TAG, cmdId)
        val intent = Intent(context, ObdGatewayService::class.java)
        intent.action = "ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND"
        intent.putExtra("cmdId", cmdId)
        context?.startService(intent)
    }

    override fun onStart() {
        super.onStart()
        context?.registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter)
        // Unlike the systems check, the read is queued at once with no delay.
        refresh()
    }

    override fun onStop() {
        context?.unregisterReceiver(odbServiceStatusReceiver)
        super.onStop()
    }

    override fun onStatusReceived(status: String) {
    }

    override fun onResult(cmdId: String, cmdResult: String, formattedResult: String, cmdResultUnit: String) {
        Log.d(TAG, "$cmdId | $cmdResult | $cmdResultUnit | $formattedResult")
        if (cmdId == "DTC_NUMBER") {
            Log.v(TAG, "DTC_NUMBER $cmdResult")
            val isMil = formattedResult.startsWith("MIL is ON")
            var DTC_NUMBER = 0
            try {
                DTC_NUMBER = Integer.parseInt(cmdResult)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }

        else if (cmdId == "TROUBLE_CODES") {
            // Trailing empty entries are dropped, so "P0301\nP0420\n" gives two codes and "" gives
            // none. An empty entry in the middle of the text is still kept and is written as NO
            // DTC.
            val strings = formattedResult.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            Log.v(TAG, "TROUBLE_CODES: $formattedResult")



            // Both views are cleared first, so a new result replaces the previous list rather than
            // extending it.
            view!!.findViewById<TextView>(R.id.errorCodes).setText("")
            view!!.findViewById<TextView>(R.id.errorsText).setText("")
            for(code in strings) {
                if(code != "") {
                    // Each code is looked up in DTCDatabase for its description. In errorsText the
                    // description follows the code and ": ", and each entry gets its own line.
                    val description = DTCDatabase.getInstance(context).getDtcDescription(code)

                    // errorCodes ends up holding only the first code of the result.
                    if (view!!.findViewById<TextView>(R.id.errorCodes).text.isEmpty()) {
                        view!!.findViewById<TextView>(R.id.errorCodes).text = code;
                    }

                    val c = SpannableString(code)
                    // Only the code itself is red; the separator and description appended after it
                    // keep the default color.
                    c.setSpan(ForegroundColorSpan(Color.RED), 0, code.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    view!!.findViewById<TextView>(R.id.errorsText).append(c)
                    view!!.findViewById<TextView>(R.id.errorsText).append(": ")
                    view!!.findViewById<TextView>(R.id.errorsText).append(description)
                    view!!.findViewById<TextView>(R.id.errorsText).append("\n")
                } else {
                    view!!.findViewById<TextView>(R.id.errorsText).append("NO DTC\n")
                }
            }

            // An empty result splits to nothing, so errorsText becomes "NO PENDING DTCs".
            if (view!!.findViewById<TextView>(R.id.errorsText).text.toString().isEmpty()) {
                view!!.findViewById<TextView>(R.id.errorsText).text = "NO PENDING DTCs"
            }


        } else if (cmdId == "PERMANENT_TROUBLE_CODES") {
            val strings = formattedResult.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val errors = StringBuilder()
        } else if (cmdId == "DISTANCE_TRAVELED_MIL_ON") {
        } else if (cmdId.startsWith("Custom command")) {
            // The toast is skipped when the fragment has no context, since it needs one.
            if (context != null){
                Toast.makeText(context, "Codes cleared", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onNotSupported(cmdId: String) {
    }


}
