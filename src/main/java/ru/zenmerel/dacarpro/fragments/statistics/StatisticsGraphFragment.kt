/*
 * Draws a bar chart of stored statistics for the parent statistics screen, one bar per row that
 * SQLManager returns for the chosen table. The class of the parent fragment picks both the table
 * and the unit label. Drawing happens once after the view is created and again whenever the status
 * receiver reports an updated statistic. The receiver is registered in onResume and unregistered
 * in onPause, so updates arrive only while the fragment is in the foreground.
 */
package ru.zenmerel.dacarpro.fragments.statistics

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class StatisticsGraphFragment : Fragment(), ODBServiceStatusReceiver.IOBDStatusListener {
    /**
     * The lazy delegate creates one receiver instance, so onPause unregisters the same object that
     * onResume registered.
     */
    private val odbServiceStatusReceiver by lazy { ODBServiceStatusReceiver(this) }
    override fun onStatusReceived(status: String?) {
    }

    override fun onResult(cmdId: String?, cmdResult: String?, formattedResult: String?, cmdResultUnit: String?) {
    }

    override fun onNotSupported(cmdId: String?) {
    }

    /**
     * This is the only listener callback that acts; the status, result and not-supported callbacks
     * are ignored.
     */
    override fun onStatUpdated() {
        refresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_statistics_graph, container, false)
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

    /**
     * Needs a parent fragment, a context and an inflated view, since it uses !! on each and throws
     * if any is missing.
     */
    fun refresh() {
        Log.d("StatisticsGraph", "refresh $parentFragment")
        var tableName = "statistics_"
        var metrics = ""
        var timeDivider = 1

        // The speed table depends on this setting, with "obd" used when nothing is stored.
        val speedSource = SQLManager().getSetting("speed_source", "obd", context!!)

        // If the parent matches none of the four classes, the table name stays "statistics_", the
        // unit stays empty and the divider stays 1.
        when (this.parentFragment!!::class.java) {
            StatisticsSpeedFragment::class.java -> {
                tableName = "statistics_" + when (speedSource) {
                    "obd" -> "speed_obd"
                    else -> "speed"
                }
                metrics = when (TheApp.km) {
                    true -> getString(R.string.km_h)
                    else -> getString(R.string.ml_h)
                }.replace("/", "")
            }

            StatisticsMileageFragment::class.java -> {
                tableName = "statistics_mileage"
                metrics = when (TheApp.km) {
                    true -> getString(R.string.km)
                    else -> getString(R.string.ml)
                }
            }

            StatisticsOilFragment::class.java -> {
                tableName = "statistics_oil"
                metrics = "l"
            }

            StatisticsTimeFragment::class.java -> {
                tableName = "statistics_runtime_obd"
                metrics = getString(R.string.hrs)
                // The runtime table is divided by 3,600,000, which turns milliseconds into hours;
                // a stored 7,200,000 shows as 2.0.
                timeDivider = 1000*60*60
            }
        }

        val values = ArrayList<BarEntry>()

        SQLManager().getStatisticsValues(tableName, context!!).toList().forEach {
            // The key becomes the bar's x position and is later used as an index into the days
            // array, so keys must fall within that array's bounds.
            values.add(BarEntry(it.first.toFloat(), it.second / timeDivider))
        }

        val barDataSet = BarDataSet(values, "")

        val days = resources.getStringArray(R.array.days)

        barDataSet.valueTextColor = Color.WHITE
        barDataSet.valueTextSize = 14f
        // Each bar label gets one decimal plus the unit, so 12.34 with "l" shows as "12.3 l".
        barDataSet.valueFormatter = IValueFormatter { value, _, _, _ ->
            String.format(
                "%.1f %s",
                value,
                metrics
            )
        }

        // The chart is cleared before new data is set, so a refresh replaces the previous bars
        // instead of keeping stale ones.
        view!!.findViewById<BarChart>(R.id.chart).clear()

        view!!.findViewById<BarChart>(R.id.chart).apply {
            data = BarData(barDataSet)
            setScaleXEnabled(false)
            setScaleYEnabled(false)
            description.text = ""
            legend.isEnabled = false
            setExtraOffsets(10f,10f,10f,10f)
            xAxis.apply {
                textColor = Color.WHITE
                textSize = 14f
                position = XAxis.XAxisPosition.BOTTOM
                // x values are truncated to Int and looked up in the days string array to label
                // the axis.
                valueFormatter = IAxisValueFormatter { value, _ -> days[value.toInt()] }
            }
        }

        view!!.findViewById<BarChart>(R.id.chart).refreshDrawableState()
    }
}
