package ru.zenmerel.dacarpro.fragments.statistics

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ru.zenmerel.dacarpro.R

/**
 * A title over the child StatisticsGraphFragment, which picks its table and unit by this class.
 */
class StatisticsOilFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_statistics_oil, container, false)
    }
}
