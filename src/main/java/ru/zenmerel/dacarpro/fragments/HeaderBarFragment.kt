/*
 * Shows a header bar with the current time, date and vehicle speed, plus a label for where the
 * speed comes from. While the fragment is resumed, three broadcast receivers are registered on the
 * host activity. Time broadcasts refresh the clock, location broadcasts set the speed when the
 * source is "gps", and OBD results set it when the source is "obd". onResume reads the source
 * setting before registering, and onPause must unregister the same three receivers. TheApp.km
 * picks km/h or mph, and the number is drawn larger than the unit.
 */
package ru.zenmerel.dacarpro.fragments

import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import java.util.Calendar

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.activities.MainActivity
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.receivers.LocationReceiver
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver
import ru.zenmerel.dacarpro.receivers.TimeChangeReceiver

class HeaderBarFragment : Fragment(), LocationReceiver.IMyLocationReceived, ODBServiceStatusReceiver.IOBDStatusListener {
    /**
     * The receivers are lazy, so each is a single instance that onResume registers and onPause
     * unregisters again.
     */
    private val odbServiceStatusReceiver: ODBServiceStatusReceiver by lazy {
        ODBServiceStatusReceiver(this)
    }
    private val timeChangeReceiver: TimeChangeReceiver by lazy {
        TimeChangeReceiver(object : TimeChangeReceiver.OnTimeChangedListener {
            override fun onTimeChanged() {
                val cal = Calendar.getInstance()
                val tvTime = view!!.findViewById<TextView>(R.id.tvTime)
                tvTime?.text = Utils.calendarToTime(cal)
                val tvDate = view!!.findViewById<TextView>(R.id.tvDate)
                tvDate?.text = Utils.calendarToDate(cal)
            }
        })
    }
    private val locationReceiver: LocationReceiver by lazy {
        LocationReceiver(this)
    }
    /**
     * onResume overwrites this from settings before any receiver can call back.
     */
    private var speedSource: String = "gps"

    override fun onStatUpdated() {
    }

    override fun onStatusReceived(status: String?) {
    }

    override fun onNotSupported(cmdId: String?) {
    }

    override fun onResult(cmdId: String?, cmdResult: String?, formattedResult: String?, cmdResultUnit: String?) {
        // Results are ignored unless OBD is the chosen source, and only the "SPEED" command is
        // shown. A null or non-integer cmdResult throws.
        if (speedSource == "obd") {
            if ("SPEED" == cmdId) {
                var value: Int
                val units: Int
                if (TheApp.km) {
                    value = cmdResult!!.toInt()
                    units = R.string.km_h
                } else {
                    // OBD speed comes in km/h, so it is turned into mph the way the GPS speed is.
                    value = cmdResult!!.toInt() * 1000 / 1609
                    units = R.string.ml_h
                }
                val str = SpannableString("$value ${getText(units)}")
                // Everything except the last four characters is enlarged, so the number stands out
                // from the unit text.
                str.setSpan(RelativeSizeSpan(1.5f), 0, str.length - 4,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val tvSpeed = view!!.findViewById<TextView>(R.id.tvSpeed)
                tvSpeed.text = str
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_header_bar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The placeholder stays until the first speed update arrives.
        val tvSpeed = this.view!!.findViewById<TextView>(R.id.tvSpeed)
        tvSpeed.text = "--"
        // Inside MainActivity, the time is pushed 100dp from the end edge, converted to pixels for
        // the current screen density.
        if (activity is MainActivity) {
            val tvTime = this.view!!.findViewById<TextView>(R.id.tvTime)
            val lp = tvTime.layoutParams as RelativeLayout.LayoutParams
            lp.marginEnd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
            this.view!!.findViewById<TextView>(R.id.tvTime).layoutParams = lp
        }
    }

    override fun onResume() {
        super.onResume()
        val cal = Calendar.getInstance()
        val tvTime = view!!.findViewById<TextView>(R.id.tvTime)
        tvTime?.text = Utils.calendarToTime(cal)
        val tvDate = view!!.findViewById<TextView>(R.id.tvDate)
        tvDate?.text = Utils.calendarToDate(cal)
        // The setting defaults to "obd". Any value other than "gps" is labelled OBD, but speed is
        // updated only for exactly "gps" or "obd".
        speedSource = SQLManager().getSetting("speed_source", "obd", activity!!)
        val tvSpeedSource = view!!.findViewById<TextView>(R.id.tvSpeedSourceTop)
        tvSpeedSource.text = if (speedSource.equals("gps")) getString(R.string.gps) else getString(R.string.obd)
        // Registration happens only while resumed, so no callback touches the views after onPause.
        activity?.registerReceiver(timeChangeReceiver, TimeChangeReceiver.intentFilter)
        activity?.registerReceiver(locationReceiver, IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"))
        activity?.registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter)
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws if a receiver is not registered, so these calls rely on
        // onResume having run first.
        activity?.unregisterReceiver(timeChangeReceiver)
        activity?.unregisterReceiver(locationReceiver)
        activity?.unregisterReceiver(odbServiceStatusReceiver)
    }

    override fun onMyLocationReceived(location: Location) {
        if (speedSource == "gps") {
            // The check skips the update if the layout lacks the speed field.
            if (view!!.findViewById<TextView>(R.id.tvSpeed) != null) {
                var value: Float
                val units: Int
                if (TheApp.km) {
                    // Location speed is in metres per second, so ×3600 gives metres per hour. For
                    // example, 10 m/s gives 36000, which is 36 km/h or 22 mph after toInt
                    // truncation.
                    value = location.speed * 3600
                    value /= 1000
                    units = R.string.km_h
                } else {
                    value = location.speed * 3600
                    value /= 1609
                    units = R.string.ml_h
                }
                val str = SpannableString("${value.toInt()} ${getText(units)}")
                str.setSpan(RelativeSizeSpan(1.5f), 0, str.length - 4,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val tvSpeed = view!!.findViewById<TextView>(R.id.tvSpeed)
                tvSpeed.text = str
            }
        }
    }

    override fun onRangeUpdated(range: Float) {
    }
}
