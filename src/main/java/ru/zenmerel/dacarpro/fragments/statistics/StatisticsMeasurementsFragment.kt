/*
 * Shows three totals built from stored statistics: total mileage, total running time in hours and
 * an average speed. Each refresh reads the mileage, OBD runtime and OBD speed tables through
 * SQLManager, sums the values in each table and writes the results into TextViews. Refresh runs
 * after the view is created and again on every statistics update delivered through the receiver,
 * which is registered only between onResume and onPause.
 */
package ru.zenmerel.dacarpro.fragments.statistics

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class StatisticsMeasurementsFragment : Fragment(), ODBServiceStatusReceiver.IOBDStatusListener {
    private val odbServiceStatusReceiver by lazy { ODBServiceStatusReceiver(this) }
    override fun onStatusReceived(status: String?) {
    }

    override fun onResult(cmdId: String?, cmdResult: String?, formattedResult: String?, cmdResultUnit: String?) {
    }

    override fun onNotSupported(cmdId: String?) {
    }

    /**
     * Receiving an updated statistic re-reads all three tables.
     */
    override fun onStatUpdated() {
        refresh()
    }

    fun refresh() {
        var values: HashMap<Int, Float>

        var mileage = 0f
        values = SQLManager().getStatisticsValues("statistics_mileage", context!!)
        values.entries.forEach {
            mileage += it.value
        }
        // Mileage is shown with one decimal, and the unit label follows TheApp.km.
        view!!.findViewById<TextView>(R.id.tvMileageValue).text = String.format("%.1f", mileage)
        view!!.findViewById<TextView>(R.id.tvMileageMetrics).text = when (TheApp.km) {
            true -> getString(R.string.km)
            else -> getString(R.string.ml)
        }

        // The running-time sum starts at 1 rather than 0, so one extra millisecond is added before
        // the conversion to hours.
        var time = 1f
        values = SQLManager().getStatisticsValues("statistics_runtime_obd", context!!)
        values.entries.forEach {
            time += it.value
        }

        var avgSpeed = 0f
        values = SQLManager().getStatisticsValues("statistics_speed_obd", context!!)
        values.entries.forEach {
            avgSpeed += it.value
        }
        // The speed sum is divided by a fixed 7, whatever the number of rows; values summing to
        // 350 give 50.0.
        avgSpeed /= 7

        // Milliseconds are divided down to hours; a total of 5,400,001 displays as 1.5.
        view!!.findViewById<TextView>(R.id.tvTotalTimeValue).text = String.format("%.1f", time / 1000 / 60 / 60)

        view!!.findViewById<TextView>(R.id.tvAvgSpeedValue).text = String.format("%.1f", avgSpeed)
        view!!.findViewById<TextView>(R.id.tvAvgSpeedMetrics).text = when (TheApp.km) {
            true -> getString(R.string.km_h)
            else -> getString(R.string.ml_h)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_statistics_measurements, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refresh()
    }

    override fun onResume() {
        super.onResume()
        activity!!.registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter)
    }

    override fun onPause() {
        super.onPause()
        activity!!.unregisterReceiver(odbServiceStatusReceiver)
    }
}
