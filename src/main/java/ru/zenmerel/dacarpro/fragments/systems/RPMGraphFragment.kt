/*
 * Plots engine RPM readings from the OBD gateway service's broadcasts on a scrolling line chart,
 * with limit lines at the highest and lowest readings seen. onResume gives the chart fresh empty
 * data, styles it and registers the receiver; onPause unregisters it. The receiver calls onResult,
 * which passes only ENGINE_RPM results to addEntry. addEntry creates the single data set on first
 * use, appends the point, scrolls the view and redraws the limit lines. maxRpm and minRpm outlive
 * pause and resume even though the chart data is replaced each time.
 */
package ru.zenmerel.dacarpro.fragments.systems

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class RPMGraphFragment : Fragment(), ODBServiceStatusReceiver.IOBDStatusListener {

    /**
     * Lazy, so a single receiver with this fragment as its listener exists, and the instance
     * unregistered in onPause is the one registered in onResume.
     */
    private val odbServiceStatusReceiver by lazy { ODBServiceStatusReceiver(this) }
    /**
     * Starting at -1 makes the first reading of zero or more a new maximum, so the limit lines are
     * drawn at once. The minimum starts above any reading, so the first one sets it too.
     */
    var maxRpm = -1
    var minRpm = Int.MAX_VALUE

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rpmgraph, container, false)
    }

    override fun onResume() {
        // Replaced on each resume with no data set inside, so the next addEntry builds the set and
        // numbers points from zero again.
        val data = LineData()
        data.setValueTextColor(Color.WHITE);
        data.setDrawValues(false)
        requireView().findViewById<LineChart>(R.id.chartRPM).data = data
        requireView().findViewById<LineChart>(R.id.chartRPM).description.isEnabled = false
        requireView().findViewById<LineChart>(R.id.chartRPM).getXAxis().textColor = ColorTemplate.getHoloBlue()
        requireView().findViewById<LineChart>(R.id.chartRPM).getAxisLeft().textColor = ColorTemplate.getHoloBlue()
        requireView().findViewById<LineChart>(R.id.chartRPM).getAxisRight().textColor = ColorTemplate.getHoloBlue()
        requireView().findViewById<LineChart>(R.id.chartRPM).refreshDrawableState()
        // Registered only after the chart has its data, so a reading arriving right away finds
        // non-null chart data in addEntry.
        context?.registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter)
        super.onResume()
    }

    fun addEntry(rpm: Int) {
        val data = requireView().findViewById<LineChart>(R.id.chartRPM).getData()
        if (data != null) {
            var set = data.getDataSetByIndex(0)
            // The first reading after each resume creates the set; it is the only one, which is
            // why entries are added at index 0.
            if (set == null) {
                set = LineDataSet(null,"RPM")
                set.axisDependency = com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT;
                set.setColor(ColorTemplate.getHoloBlue());
                set.setValueTextColor(ColorTemplate.getHoloBlue());
                set.setLineWidth(2f);
                set.setFillAlpha(65);
                set.setDrawFilled(true)
                set.setFillColor(ColorTemplate.getHoloBlue());
                set.setFillDrawable(ContextCompat.getDrawable(context!!, R.drawable.blue_grad))
                set.setHighLightColor(Color.rgb(244, 117, 117));
                set.setDrawValues(false)
                set.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                set.setDrawCircles(false)
                data.addDataSet(set)
            }
            // The entry count before adding is the x value, so points get x = 0, 1, 2 and so on;
            // with three points already, the new one goes at x = 3.
            data.addEntry(Entry(data.getEntryCount().toFloat(), rpm.toFloat()), 0);
            data.notifyDataChanged();
            requireView().findViewById<LineChart>(R.id.chartRPM).notifyDataSetChanged();
            // Caps the visible window at 50 x units, so the chart scrolls toward the newest point
            // instead of squeezing all readings in.
            requireView().findViewById<LineChart>(R.id.chartRPM).setVisibleXRangeMaximum(50f);
            requireView().findViewById<LineChart>(R.id.chartRPM).moveViewToX(data.getEntryCount().toFloat());
            var limitLineUpdate = false
            // Example: readings 800, 1200 and 900. The first sets both max and min to 800, 1200
            // raises only the max, and 900 changes neither, so no redraw happens.
            if (rpm>maxRpm) {
                limitLineUpdate = true
                maxRpm = rpm
            }
            if (rpm<minRpm) {
                limitLineUpdate = true
                minRpm = rpm
            }
            // Redraw the max/min limit lines when a new extreme is reached
            if (limitLineUpdate) {
                // Cleared and rebuilt so that exactly two lines exist, max at index 0 and min at
                // index 1, which the textColor lines below index into.
                requireView().findViewById<LineChart>(R.id.chartRPM).axisLeft.limitLines.clear()
                requireView().findViewById<LineChart>(R.id.chartRPM).axisLeft.limitLines.add(LimitLine(maxRpm.toFloat(),maxRpm.toString()))
                requireView().findViewById<LineChart>(R.id.chartRPM).axisLeft.limitLines[0].textColor = ColorTemplate.getHoloBlue()
                requireView().findViewById<LineChart>(R.id.chartRPM).axisLeft.limitLines.add(LimitLine(minRpm.toFloat(),minRpm.toString()))
                requireView().findViewById<LineChart>(R.id.chartRPM).axisLeft.limitLines[1].textColor = ColorTemplate.getHoloBlue()
            }
        }
    }

    override fun onPause() {
        context?.unregisterReceiver(odbServiceStatusReceiver)
        super.onPause()
    }

    /**
     * Status, unsupported-command and stat callbacks are left empty; only results feed the chart.
     */
    override fun onStatusReceived(status: String?) {}

    override fun onResult(cmdId: String?, cmdResult: String?, formattedResult: String?, cmdResultUnit: String?) {
        if (cmdId=="ENGINE_RPM") {
            // Parses the raw cmdResult text as a whole number; formattedResult and the unit are
            // not used.
            val rpm = Integer.valueOf(cmdResult)
            addEntry(rpm)
        }
    }

    override fun onNotSupported(cmdId: String?) {}
    override fun onStatUpdated() {}
}
