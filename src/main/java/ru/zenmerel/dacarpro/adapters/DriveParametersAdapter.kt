/*
 * Shows drive parameters in a fixed four-slot list. Each slot pairs a command name, looked up by
 * the AvailableCommandNames ordinal in items, with the string at the same index in values. When
 * items holds exactly three entries, the fourth slot becomes a footer row instead. updateItems
 * swaps both lists and redraws everything, while updateAnItem edits one index in place and redraws
 * only that row.
 */
package ru.zenmerel.dacarpro.adapters

import android.graphics.Typeface
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.robinhood.ticker.TickerView
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames
import java.util.ArrayList

/**
 * items and values are index-parallel, and the adapter keeps the passed lists themselves rather
 * than copies of them.
 */
class DriveParametersAdapter(private var items: ArrayList<Int>, private var values: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TAG = "DriveParametersAdapter"

    companion object {
        private const val FOOTER_VIEW = 1234
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val font: Typeface
        val vh: RecyclerView.ViewHolder
        val v: View
        when (viewType) {
            FOOTER_VIEW ->

                return FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.drive_footer, parent, false))

        }
        // The digital font is loaded from assets every time an item holder is created, and only
        // the value ticker uses it.
        font = Typeface.createFromAsset(parent.context.assets, "digi2.ttf" )
        v = LayoutInflater.from(parent.context).inflate(R.layout.drive_item, parent, false)
        vh = DriveViewHolder(v)
        vh.tvDriveParamValue.typeface = font

        val prefs = PreferenceManager.getDefaultSharedPreferences(parent.context)
        var fontSize = Utils.MEDIUM_FONT
        try {
            // The size preference is stored as a string; a missing or unparsable value leaves
            // MEDIUM_FONT, and any number not matched below gets the 24 dp size.
            fontSize = Integer.parseInt(prefs.getString("pref_font_size", "1" ))
        } catch (e: Exception) {
            // keep the default size on an invalid preference value
        }
        vh.tvDriveParamValue.textSize = when(fontSize){
            Utils.SMALL_FONT -> Utils.dpToPx(20)
            Utils.MEDIUM_FONT -> Utils.dpToPx(24)
            Utils.LARGE_FONT -> Utils.dpToPx(26)
            else -> Utils.dpToPx(24)
        }

        return vh
    }

    override fun getItemCount(): Int {
        // The count is fixed at four whatever the list sizes, so unless items has exactly three
        // entries, both lists must hold at least four.
        return 4
    }

    // With three parameters the last slot shows the footer
    private fun getItemType(position: Int): Int {
        return when (items.size) {

            // For example, with three items position 3 returns FOOTER_VIEW; every other position,
            // and every position for other list sizes, returns -1 and is bound as a parameter.
            3 -> if (position == items.size) FOOTER_VIEW else -1

            else -> -1
        }

    }

    override fun getItemViewType(position: Int): Int {
        return if (getItemType(position) == FOOTER_VIEW) {
            FOOTER_VIEW
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Log.d(TAG, getItemType(position).toString())
        // Only the -1 type is bound, so the footer holder is never cast to DriveViewHolder.
        when (getItemType(position)) {
            -1 -> {

                (holder as DriveViewHolder).tvDriveParamName.text = AvailableCommandNames.values()[items[position]].value
                val tmpValue = values[position]
                // Assigning only when the text differs leaves the ticker untouched when a reading
                // has not changed.
                if (holder.tvDriveParamValue.text != tmpValue) {
                    holder.tvDriveParamValue.text = tmpValue
                }
            }

        }

    }

    fun updateItems(parameters: ArrayList<Int>, results: ArrayList<String>) {
        items = parameters
        values = results
        this@DriveParametersAdapter.notifyDataSetChanged()
    }

    /**
     * parameter is stored in items as a command ordinal and value in values. index must already exist
     * in both lists.
     */
    fun updateAnItem(index: Int, parameter: Int, value: String) {
        items[index] = parameter
        values[index] = value
        // Only this row is rebound, so the new ordinal and value must already sit at the same
        // index in both lists.
        notifyItemChanged(index)
    }


    inner class DriveViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val tvDriveParamName: TextView = view.findViewById(R.id.tvDriveParamName)
        internal val tvDriveParamValue: TickerView = view.findViewById(R.id.tvDriveParamValue)

    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }
}
