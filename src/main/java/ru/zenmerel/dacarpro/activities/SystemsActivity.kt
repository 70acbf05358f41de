/*
 * Shows four vehicle-systems fragments (general, engine, oil, auto) in a swipeable pager and
 * reloads the stored background on every resume. Each resume also registers the tag
 * "SystemsActivity" through Utils, and each pause resets it to an empty string. A banner ad is
 * loaded only if TheApp's asynchronous billing-history check reports false.
 */
package ru.zenmerel.dacarpro.activities

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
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
import ru.zenmerel.dacarpro.fragments.systems.SystemsAutoFragment
import ru.zenmerel.dacarpro.fragments.systems.SystemsDVSFragment
import ru.zenmerel.dacarpro.fragments.systems.SystemsGeneralFragment
import ru.zenmerel.dacarpro.fragments.systems.SystemsOilFragment

class SystemsActivity : BaseScreenSlideActivity() {
    /**
     * Initialized only in the false branch of the billing callback, so it must not be read when
     * that branch has not run.
     */
    lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_systems)

        //активируем ФРАГМЕНТЫ
        mFragments = arrayOf<Fragment>(
                SystemsGeneralFragment(),
                SystemsDVSFragment(),
                SystemsOilFragment(),
                SystemsAutoFragment())
        mPager = findViewById<View>(R.id.pager) as ViewPager

        // Инстанцируем PagerAdapter.
        mPagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        mPager!!.setAdapter(mPagerAdapter)
        val app = application as TheApp
        app.queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
            override fun onComplete(result: Boolean) {
                // Ad setup happens here, after the query completes, rather than during onCreate.
                if (!result) {
                    MobileAds.initialize(this@SystemsActivity, "ca-app-pub-0000000000000000~0000000000")
                    mAdView = findViewById(R.id.adView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val im = SQLManager().getBackgroundImage(this)
        if (im.isNotEmpty()) {
            if (im.startsWith("content://")) findViewById<ImageView>(R.id.background).setImageURI(Uri.parse(im))
            else {
                // The stored name is appended directly to the folder string with no separator
                // inserted, and the file's existence is checked before loading it.
                val path = Utils.getBackgroundsFolder().toString() + im
                if (File(path).exists()) findViewById<ImageView>(R.id.background).setImageURI(Uri.fromFile(File(path)))
                else findViewById<ImageView>(R.id.background).setImageResource(R.drawable.background)
            }
        } else findViewById<ImageView>(R.id.background).setImageResource(R.drawable.background)
        // The tag is set after the background has been loaded, and onPause clears it before
        // super.onPause.
        Utils.setOBDActivity(this, "SystemsActivity")
    }

    override fun onPause() {
        Utils.setOBDActivity(this, "")
        super.onPause()
    }
}
