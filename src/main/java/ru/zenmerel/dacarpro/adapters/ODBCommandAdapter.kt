/*
 * Lists every AvailableCommandNames constant, one row per constant in ordinal order. When a row is
 * tapped, its ordinal goes to an optional listener supplied at construction.
 */
package ru.zenmerel.dacarpro.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames
import java.util.ArrayList

class ODBCommandAdapter(onCommandClickListener: OnCommandClickListener?) : RecyclerView.Adapter<ODBCommandAdapter.ODBCmdViewHolder>() {

    interface OnCommandClickListener {
        /**
         * Receives the ordinal of the tapped command.
         */
        fun onCommandClick(cmd: Int)
    }

    private val onCommandClickListener: OnCommandClickListener?
    private val results: ArrayList<String>? = null

    init {
        this.onCommandClickListener = onCommandClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ODBCmdViewHolder {
        val v:View = LayoutInflater.from(parent.context).inflate(R.layout.odb_command_item, parent, false)
        return ODBCmdViewHolder(v)
    }

    override fun onBindViewHolder(holder: ODBCmdViewHolder, position: Int) {
        // The position maps directly to the enum ordinal, and getItemCount keeps it in range.
        val cmd: AvailableCommandNames = AvailableCommandNames.values()[position]
        holder.tvCmdName.isClickable = true
        if (results == null) {
            holder.tvCmdName.text = cmd.value
        } else {
            val res = results[position]
            holder.tvCmdName.text = String.format("%s: %s", cmd.value, res)
        }
        // A new listener is set on each bind, so a recycled row reports the command at its current
        // position rather than an earlier one.
        holder.tvCmdName.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // With no listener, taps are ignored.
                if(onCommandClickListener != null) onCommandClickListener.onCommandClick(cmd.ordinal)
            }

        })
    }

    override fun getItemCount(): Int {
        // One row per enum constant, so adding a constant adds a row with no other change here.
        return AvailableCommandNames.values().size
    }

    class ODBCmdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val tvCmdName: TextView = itemView.findViewById(R.id.tvCmdName)

    }
}
