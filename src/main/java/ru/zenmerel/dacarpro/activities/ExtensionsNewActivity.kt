/*
 * Shows two extension fragments in a swipeable pager, reloads the screen background on every
 * resume, and loads a banner ad only if the asynchronous billing-history check reports false. The
 * ad is set up inside the billing callback, not during onCreate itself.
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
import ru.zenmerel.dacarpro.fragments.extensions.ExtensionsFragment
import ru.zenmerel.dacarpro.fragments.extensions.ExtensionsSecondFragment

class ExtensionsNewActivity : BaseScreenSlideActivity() {
    /**
     * Assigned only in the billing callback's false branch, so in any other case it stays
     * uninitialized and reading it throws.
     */
    lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extensions)

        //активируем ФРАГМЕНТЫ
        mFragments = arrayOf<Fragment>(ExtensionsFragment(), ExtensionsSecondFragment())
        mPager = findViewById<View>(R.id.pager) as ViewPager

        // Инстанцируем PagerAdapter.
        mPagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        // The fragment array and pager are assigned before the adapter is built and attached, and
        // the billing query starts only after that.
        mPager!!.setAdapter(mPagerAdapter)
        val app = application as TheApp
        app.queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
            override fun onComplete(result: Boolean) {
                // On false, MobileAds is initialized and one banner request is loaded into
                // R.id.adView; on true the ad view is never touched.
                if (!result) {
                    MobileAds.initialize(this@ExtensionsNewActivity, "ca-app-pub-0000000000000000~0000000000")
                    mAdView = findViewById(R.id.adView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                }
            }
        })
    }

    internal fun showErrors() {
        // Index 1 is ExtensionsSecondFragment, the second entry of mFragments, and true animates
        // the scroll.
        mPager?.setCurrentItem(1, true)
    }

    override fun onResume() {
        super.onResume()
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
}
