/*
 * Shows the speed statistics header and lets the user switch the speed source between "gps" and
 * "obd" or clear the speed statistics. The choice lives in the "speed_source" setting through
 * SQLManager, and refresh() reads it back into the title, the label and the cached field. After
 * either change a STATISTIC_REFRESH broadcast goes out so that other listeners can reload.
 */
package ru.zenmerel.dacarpro.fragments.statistics

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.data.SQLManager

class StatisticsSpeedFragment : Fragment() {

    /**
     * Cached copy of the "speed_source" setting, used by the toggle to pick the opposite value;
     * refresh() overwrites it from storage, so the "obd" default applies only before the first
     * refresh.
     */
    private var speedSource = "obd"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_statistics_speed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvSpeedSource).setOnClickListener {
            // Stores the opposite of the cached source, then refresh() reads it back so the cache,
            // title and label all match the saved setting; the graph redraws from the other table.
            SQLManager().saveSetting("speed_source",if (speedSource=="gps") "obd" else "gps",context!!)
            refresh()
            // Sent after the new setting is saved, so any receiver that reloads on this action
            // reads the new source.
            context?.sendBroadcast(Intent("ru.zenmerel.cardashboard.io.STATISTIC_REFRESH"))
        }
        requireView().findViewById<TextView>(R.id.tvReset).setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(context!!)
            dialogBuilder.setMessage(R.string.reset_statistic)
            dialogBuilder.setPositiveButton(R.string.reset) { _, _ ->
                SQLManager().resetStatistics("statistics_speed_obd",context!!)
                SQLManager().resetStatistics("statistics_speed",context!!)
                context?.sendBroadcast(Intent("ru.zenmerel.cardashboard.io.STATISTIC_REFRESH"))
            }
            // A null listener means Cancel only closes the dialog.
            dialogBuilder.setNegativeButton(R.string.cancel,null)
            dialogBuilder.show()
        }
        // Runs once the view exists, because refresh() needs requireView() to find the title and
        // label.
        refresh()
    }
    /**
     * Any stored value other than "gps" shows as OBD; for example, a stored "gps" makes the title
     * read the statistic_speed_title string followed by " (" + the gps string + ")".
     */
    fun refresh() {
        speedSource = SQLManager().getSetting("speed_source","obd",context!!)
        val mode = if (speedSource=="gps") getString(R.string.gps) else getString(R.string.obd)
        requireView().findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.statistic_speed_title) + " (" + mode +")")
        requireView().findViewById<TextView>(R.id.tvSpeedSource).setText(if (speedSource=="gps") getString(R.string.gps) else getString(R.string.obd))
    }

}
