/*
 * Shows OBD command readings in a RecyclerView, one row per command with its name, value and unit,
 * plus an add footer while fewer than maxItems commands are listed. Names are indices into
 * AvailableCommandNames, and results and units are parallel lists read at the same position.
 * Values appear in TickerView with a bundled digital font, sized from the "pref_font_size"
 * preference. Callers push one reading with updateAnItem or swap all three lists with updateItems.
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

/**
 * A cols of 1 picks the flat row layouts, and any other value picks the larger item layouts.
 */
class ODBSystemsValueAdapter(context: Context,
                             namesList: ArrayList<Int>,
                             resultsList: ArrayList<String>,
                             unitsList: ArrayList<String>,
                             private val cols: Int = 1,
                             maxItems: Int = 9): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var names: ArrayList<Int>? = namesList
    private var results: ArrayList<String>? = resultsList
    private var units: ArrayList<String>? = unitsList
    private val maxItems: Int = maxItems
    /**
     * Loaded once per adapter and applied to every value view this adapter inflates.
     */
    private var font: Typeface? = Typeface.createFromAsset(context.assets, "digi2.ttf")

    init {
        setHasStableIds(true)
    }

    /**
     * The id is the position itself, so a row keeps its id only while the list order stays the
     * same.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        val view: View
        when (viewType) {
            FOOTER_VIEW -> {
                view = LayoutInflater.from(parent.context).inflate(if (cols == 1) R.layout.odb_add_item else R.layout.odb_add_item_big, parent, false)
                viewHolder = FooterViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(if (cols == 1) R.layout.odb_value_flat_item else R.layout.odb_value_item, parent, false)
                viewHolder = ODBCmdViewHolder(view)
            }
        }

        // The footer layouts may have no tvCmdValue, so the font and size steps are skipped when
        // it is null.
        val tvCmdValue = view.findViewById<TickerView>(R.id.tvCmdValue)
        if (tvCmdValue != null) {
            tvCmdValue.setTypeface(font)
        }

        val context = parent.context
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        var fontSize: Int
        // The preference is stored as a string, so a value that is not a number falls back to the
        // medium size.
        try {
            fontSize = prefs.getString("pref_font_size", "1").toInt()
        } catch (e: Exception) {
            fontSize = Utils.MEDIUM_FONT
        }

        if (tvCmdValue != null) {
            // Any size code other than the three known ones gets 24dp, the same as medium.
            tvCmdValue.setTextSize(when (fontSize) {
                Utils.SMALL_FONT -> Utils.dpToPx(20)
                Utils.MEDIUM_FONT -> Utils.dpToPx(24)
                Utils.LARGE_FONT -> Utils.dpToPx(26)
                else -> Utils.dpToPx(24)
            })
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The position equal to names.size is the footer, which has no data to bind.
        if (names == null || position != names!!.size) {
            val name = names!![position]
            val res = if (results == null) "--" else results!![holder.getAdapterPosition()]
            val u = if (units == null) "--" else units!![position]

            (holder as ODBCmdViewHolder).tvCmdName.text = AvailableCommandNames.values()[name].value
            holder.tvCmdValue.text = res
            holder.tvCmdUnit.text = u
        }
    }

    /**
     * Each data row uses its position as its view type, and only position names.size maps to
     * FOOTER_VIEW (102). With three names, positions 0 to 2 get types 0 to 2 and position 3 is the
     * footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when (names) {
            null -> position
            else -> when (position) {
                names!!.size -> FOOTER_VIEW
                else -> position
            }
        }
    }

    override fun getItemCount(): Int {
        // With maxItems 9, five names give 6 items including the footer, while nine names give 9
        // items and no footer.
        return if (names!!.size < maxItems) names!!.size + 1 else names!!.size
    }

    /**
     * The index must already exist in results and units, because set does not grow a list. Only
     * that row is rebound.
     */
    fun updateAnItem(index: Int, result: String, unit: String) {
        if (results != null) results!!.set(index, result)
        if (units != null) units!!.set(index, unit)
        notifyItemChanged(index)
    }

    /**
     * Stores the given lists themselves and rebinds every row, footer included.
     */
    fun updateItems(items: ArrayList<Int>, results: ArrayList<String>, units: ArrayList<String>) {
        this.names = items
        this.results = results
        this.units = units
        notifyDataSetChanged()
    }

    companion object {
        private const val FOOTER_VIEW = 102
    }

    inner class ODBCmdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val tvCmdName: TextView
        internal val tvCmdValue: TickerView
        internal val tvCmdUnit: TextView

        init {
            tvCmdName = itemView.findViewById<View>(R.id.tvCmdName) as TextView
            tvCmdValue = itemView.findViewById<View>(R.id.tvCmdValue) as TickerView
            tvCmdUnit = itemView.findViewById<View>(R.id.tvCmdUnit) as TextView
        }
    }

    // view holder for footer item
    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
