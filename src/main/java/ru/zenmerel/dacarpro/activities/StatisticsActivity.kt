/*
 * Shows five statistics fragments (speed, RPM graph, mileage, time, oil) in a swipeable pager and
 * refreshes the screen background on each resume. It registers an OBD activity tag through Utils
 * while resumed and clears it on pause. As an ODBServiceStatusReceiver listener it acts only on
 * statistics updates, by telling the pager adapter to refresh. A banner ad is loaded only if the
 * asynchronous billing-history check reports false.
 */
package ru.zenmerel.dacarpro.activities

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.io.File
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.fragments.statistics.StatisticsMileageFragment
import ru.zenmerel.dacarpro.fragments.statistics.StatisticsOilFragment
import ru.zenmerel.dacarpro.fragments.statistics.StatisticsSpeedFragment
import ru.zenmerel.dacarpro.fragments.statistics.StatisticsTimeFragment
import ru.zenmerel.dacarpro.fragments.systems.RPMGraphFragment
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class StatisticsActivity : BaseScreenSlideActivity(), ODBServiceStatusReceiver.IOBDStatusListener {
    /**
     * Set only when the billing callback reports false; otherwise it remains uninitialized.
     */
    lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        //активируем ФРАГМЕНТЫ
        mFragments = arrayOf<Fragment>(
                StatisticsSpeedFragment(),
                RPMGraphFragment(),
                StatisticsMileageFragment(),
                StatisticsTimeFragment(),
                StatisticsOilFragment()
        )
        mPager = findViewById<View>(R.id.pager) as ViewPager

        // Инстанцируем PagerAdapter.
        mPagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        mPager!!.setAdapter(mPagerAdapter)
        val app = application as TheApp
        app.queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
            override fun onComplete(result: Boolean) {
                // A true result skips ad initialization entirely, so no banner is requested.
                if (!result) {
                    MobileAds.initialize(this@StatisticsActivity, "ca-app-pub-0000000000000000~0000000000")
                    mAdView = findViewById(R.id.adView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // While resumed, the tag passed to Utils.setOBDActivity is "DriveActivity", not this
        // class's name; onPause resets it to an empty string.
        Utils.setOBDActivity(this, "DriveActivity")
        val im = SQLManager().getBackgroundImage(this)
        if (im.isNotEmpty()) {
            if (im.startsWith("content://")) findViewById<ImageView>(R.id.background).setImageURI(Uri.parse(im))
            else {
                val path = Utils.getBackgroundsFolder().toString() + im
                if (File(path).exists()) findViewById<ImageView>(R.id.background).setImageURI(Uri.fromFile(File(path)))
                else findViewById<ImageView>(R.id.background).setImageResource(R.drawable.background)
            }
        } else findViewById<ImageView>(R.id.background).setImageResource(R.drawable.background)

    }

    override fun onPause() {
        // Clears the tag before super.onPause, undoing the value set in onResume.
        Utils.setOBDActivity(this, "")
        super.onPause()
    }

    /**
     * Status reports, per-command results and unsupported-command notices are all ignored by this
     * screen.
     */
    override fun onStatusReceived(status: String?) {}

    override fun onResult(cmdId: String?, cmdResult: String?, formattedResult: String?, cmdResultUnit: String?) {}

    override fun onNotSupported(cmdId: String?) {}

    override fun onStatUpdated() {
        Log.d("StatisticsActivity", "onStatUpdated")
        // The !! relies on mPagerAdapter having been assigned in onCreate; it throws if the
        // adapter is still null.
        mPagerAdapter!!.notifyDataSetChanged()
    }
}
