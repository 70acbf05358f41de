/*
 * Gives the second extensions screen its buttons, each of which opens a separate activity. The
 * button listeners are attached in onResume rather than when the view is created, so they are set
 * again every time the fragment returns to the foreground.
 */
package ru.zenmerel.dacarpro.fragments.extensions

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.activities.DiagInstructionsActivity
import ru.zenmerel.dacarpro.activities.EbuActivity
import ru.zenmerel.dacarpro.activities.OBDTerminalActivity

class ExtensionsSecondFragment : Fragment() {

    val TAG: String = this.javaClass.simpleName
    internal var isPurchased = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_extensions_second, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The view!! lookup throws if the view is gone or btnTerminal is missing, whereas the help
        // button below is simply skipped in that case.
        view!!.findViewById<RelativeLayout>(R.id.btnTerminal).setOnClickListener {
            val intent = Intent(context, OBDTerminalActivity::class.java)
            // The extra is always the literal true; the isPurchased field is not consulted here.
            intent.putExtra("isPurchased", true)
            startActivity(intent)
        }

        // Safe calls mean a layout without btnHelp leaves this listener unset instead of crashing.
        view?.findViewById<View>(R.id.btnHelp)?.setOnClickListener {
            startActivity(Intent(context, DiagInstructionsActivity::class.java))
        }

        view!!.findViewById<RelativeLayout>(R.id.btnEcuInfo).setOnClickListener {
            val intent = Intent(context, EbuActivity::class.java)
            intent.putExtra("isPurchased", true)
            startActivity(intent)
        }
    }
}
