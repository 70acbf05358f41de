/*
 * Gives slide screens shared back, previous and next navigation over a ViewPager whose pages come
 * from mFragments. A subclass must assign mFragments, mPager and an adapter in onCreate before any
 * of these methods run, because each dereferences them with !!.
 */
package ru.zenmerel.dacarpro.activities

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View

/**
 * Базовый класс для экранов со слайдами и навигацией между ними
 */

abstract class BaseScreenSlideActivity : FragmentActivity() {

    protected var mFragments: Array<Fragment>? = null

    protected var mPager: ViewPager? = null

    protected var mPagerAdapter: PagerAdapter? = null

    /**
     * Back moves one page left and leaves the activity only from page 0.
     */
    override fun onBackPressed() {
        if (mPager!!.currentItem == 0) {
            super.onBackPressed()
        } else {
            mPager!!.currentItem = mPager!!.currentItem - 1
        }
    }


    /**
     * The View argument is unused; on the first page the click does nothing.
     */
    fun onPrevClick(view: View) {
        if (mPager!!.currentItem == 0) {
            // do nothing
        } else {
            mPager!!.currentItem = mPager!!.currentItem - 1
        }
    }


    fun onNextClick(view: View) {
        if (mPager!!.currentItem == mFragments!!.size) {
            // do nothing
        } else {
            mPager!!.currentItem = mPager!!.currentItem + 1
        }
    }

    /**
     * A pager adapter that shows the fragments of mFragments in sequence.
     */
    protected inner class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        /**
         * Pages are the same Fragment instances held in mFragments, picked by position, so the
         * array order is the page order.
         */
        override fun getItem(position: Int): Fragment {
            return mFragments!![position]
        }

        override fun getCount(): Int {
            return mFragments!!.size
        }
    }
}
