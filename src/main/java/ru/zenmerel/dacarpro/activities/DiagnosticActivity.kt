/*
 * Diagnostic screen with two pages, a systems check followed by the error list, with background
 * and ad handling matching CarServiceActivity. It extends FragmentActivity through
 * BaseScreenSlideActivity rather than BaseActivity, so it gets no lifecycle logging and no
 * keep-screen-on flag. onCreate must fill mFragments before building the adapter, and showErrors
 * depends on the page order set there.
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
import ru.zenmerel.dacarpro.fragments.diagnostic.SystemsCheckingFragment
import ru.zenmerel.dacarpro.fragments.diagnostic.SystemsErrorsFragment

/**
 * Окно диагностики со слайдами
 */
class DiagnosticActivity : BaseScreenSlideActivity() {
    lateinit var mAdView : AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostic)

        //Создаем список экранов
        mFragments = arrayOf<Fragment>(
            SystemsCheckingFragment(),
            SystemsErrorsFragment()
        )

        // Ассоциируем страницы и их содержимое
        mPager = findViewById<View>(R.id.pager) as ViewPager
        // Created after mFragments is set, because the adapter's getCount and getItem read that
        // array.
        mPagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        mPager!!.adapter = mPagerAdapter

        (this.application as TheApp).queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
            // Ads load only when the purchase-history query reports false; otherwise mAdView stays
            // uninitialized.
            override fun onComplete(result: Boolean) {
                if (!result) {
                    MobileAds.initialize(this@DiagnosticActivity, "YOUR_ADMOB_APP_ID")
                    mAdView = findViewById(R.id.adView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                }
            }
        })
    }

    //Переход на страницу с показом ошибок
    internal fun showErrors() {
        // Scrolls with animation to the errors page; the safe call makes it a no-op until onCreate
        // has assigned mPager.
        mPager?.setCurrentItem(1, true)
    }

    override fun onResume() {
        super.onResume()
        val img = SQLManager().getBackgroundImage(this)
        if (img.isNotEmpty()){
            if (img.startsWith("content://")){
                // Here a failure while loading the content URI only prints a stack trace instead
                // of propagating out of onResume.
                try {
                    findViewById<ImageView>(R.id.background).setImageURI(Uri.parse(img))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                val path =  Utils.getBackgroundsFolder() + img
                val file = File(path)
                if (file.exists()){
                    findViewById<ImageView>(R.id.background).setImageURI(Uri.fromFile(File(path)))
                } else {
                    findViewById<ImageView>(R.id.background).setImageResource(R.drawable.background)
                }
            }
        } else {
            findViewById<ImageView>(R.id.background).setImageResource(R.drawable.background)
        }
    }
}
