/*
 * Displays command readings, each row showing a command name looked up by ordinal in names with
 * the matching entries from results and units. A trailing add footer is shown while there are
 * fewer than maxSize rows. The cols flag picks flat or large layouts for both row kinds, and a
 * shared digital font and size preference style the value ticker. updateItems swaps all three
 * lists and redraws, while updateAnItem rewrites one reading in place and redraws that row.
 */
package ru.zenmerel.dacarpro.adapters

import android.content.Context
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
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
 * names holds AvailableCommandNames ordinals; results and units run parallel to it. cols == 1
 * selects the flat layouts, and maxSize limits when the footer appears.
 */
class ODBCommandValueAdapter(context: Context, namesList: ArrayList<Int>, resultsList: ArrayList<String>, unitsList: ArrayList<String>, private val cols: Int = 1, private val maxSize: Int = 9) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private var names: ArrayList<Int>?
    private var results: ArrayList<String>?
    private var units: ArrayList<String>?
    private var font: Typeface = Typeface.createFromAsset(context.assets, "digi2.ttf")

    companion object {
        private const val FOOTER_VIEW = 102
    }

    init {
        // Ids equal positions, so with stable ids a full notifyDataSetChanged can match each
        // holder back to the same slot.
        setHasStableIds(true)
        names = namesList
        results = resultsList
        units = unitsList
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        val v: View
        when (viewType) {
            FOOTER_VIEW -> {

                // The footer follows the same cols switch as item rows.
                v = LayoutInflater.from(parent.context).inflate(if (cols == 1) R.layout.odb_add_item else R.layout.odb_add_item_big, parent, false)
                vh = FooterViewHolder(v)
            }
            else -> {
                v = LayoutInflater.from(parent.context).inflate(if (cols == 1) R.layout.odb_value_flat_item else R.layout.odb_value_item, parent, false)
                vh = ODBCmdViewHolder(v)
            }
        }
        // The footer layout may have no value view
        val tvCmdValue: TickerView? = v.findViewById<TickerView>(R.id.tvCmdValue)
        tvCmdValue?.typeface = font

        // A missing or unparsable size setting leaves MEDIUM_FONT, and any number not matched
        // below gets 24 dp.
        val prefs = PreferenceManager.getDefaultSharedPreferences(parent.context)
        var fontSize = Utils.MEDIUM_FONT
        try {
            fontSize = Integer.parseInt(prefs.getString("pref_font_size", "1" ))
        } catch (e: Exception) {
            // keep the default size on an invalid preference value
        }
        if (tvCmdValue != null) {
            tvCmdValue.textSize = when(fontSize){
                Utils.SMALL_FONT -> Utils.dpToPx(20)
                Utils.MEDIUM_FONT -> Utils.dpToPx(24)
                Utils.LARGE_FONT -> Utils.dpToPx(26)
                else -> Utils.dpToPx(24)
            }
        }
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer slot at index names.size is left unbound, and every other position is bound
        // as a reading.
        if(names == null || position != names!!.size) {
            val name = names!![position]
            val res: String
            val unit: String
            // A missing results or units list shows "--" in its place.
            res = if (results == null) {
                "--"
            } else {
                results!![position]
            }
            unit = if (this.units == null) {
                "--"
            } else {
                this.units!![position]
            }
            (holder as ODBCmdViewHolder).apply {
                tvCmdName.text = AvailableCommandNames.values()[name].value
                tvCmdValue.text = res
                tvCmdUnit.text = unit
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (names != null && position == names!!.size) {
            FOOTER_VIEW
        } else {
            // Each item row reports its own position as its view type, so the recycler reuses an
            // item holder only for the same position; the footer uses 102.
            position
        }
    }

    // One extra slot for the footer while fewer than maxSize items are shown
    override fun getItemCount(): Int {
        // For example, with three names and maxSize 9 the count is 4 and position 3 is the footer;
        // with nine names it is 9 and no footer appears.
        return if (names!!.size < maxSize) {
            names!!.size + 1
        } else {
            names!!.size
        }
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ODBCmdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val tvCmdName: TextView = itemView.findViewById(R.id.tvCmdName)
        internal val tvCmdValue: TickerView = itemView.findViewById(R.id.tvCmdValue)
        internal val tvCmdUnit: TextView = itemView.findViewById(R.id.tvCmdUnit)
    }

    /**
     * Only the reading at index changes and names stays as it is; index must already exist in both
     * lists, which may be the caller's own.
     */
    fun updateAnItem(index: Int, result: String, unit: String) {
        if(results!=null) results!![index] = result
        if(units!=null)this@ODBCommandValueAdapter.units!![index] = unit
        notifyItemChanged(index)

    }
    /**
     * Replaces the lists by reference and redraws all rows, which also recomputes whether the
     * footer shows.
     */
    fun updateItems(items: ArrayList<Int>, results: ArrayList<String>, units: ArrayList<String>) {
        names = items
        this.results = results
        this.units = units
        this@ODBCommandValueAdapter.notifyDataSetChanged()
    }

}
