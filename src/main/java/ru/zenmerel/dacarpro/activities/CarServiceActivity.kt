/*
 * Shows a WebView loading a fixed service page over a user-chosen background, with a banner ad
 * only when the purchase-history query reports false. onCreate configures and initializes MapKit
 * before super.onCreate, then sets the layout, configures and loads the WebView, and last starts
 * the asynchronous billing query. The background is re-read in every onResume, so a change made
 * elsewhere appears when the screen returns to the foreground.
 */
package ru.zenmerel.dacarpro.activities

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.yandex.mapkit.MapKitFactory

import java.io.File

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.data.SQLManager

/**
 * Экран, где показывается WebView с картой для заказа автосервиса
 */
class CarServiceActivity : BaseActivity() {
    lateinit var mAdView : AdView

    override fun onCreate(savedInstanceState: Bundle?) {

        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
        // On API 21 and below, the current thread's context class loader is set to the activity's
        // before MapKit initializes.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            Thread.currentThread().contextClassLoader = classLoader
        }
        MapKitFactory.initialize(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carservice)

        // If any setter throws, the rest of this block is skipped and only a stack trace is
        // printed. Client setup and page loading below still run.
        try {
            findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.webview).settings.pluginState = WebSettings.PluginState.ON
            findViewById<WebView>(R.id.webview).settings.javaScriptCanOpenWindowsAutomatically = true
            findViewById<WebView>(R.id.webview).settings.builtInZoomControls = false
            findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
            findViewById<WebView>(R.id.webview).settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            findViewById<WebView>(R.id.webview).settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // With a WebViewClient set, links opened in the page load inside this WebView instead of
        // being handed to another app.
        findViewById<WebView>(R.id.webview).webViewClient = WebViewClient()
        findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.webview).loadUrl("http://service.example")

        (this.application as TheApp).queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
            // mAdView is assigned only in this false branch, so reading it anywhere else before
            // then throws UninitializedPropertyAccessException.
            override fun onComplete(result: Boolean) {
                if (!result) {
                    MobileAds.initialize(this@CarServiceActivity, "YOUR_ADMOB_APP_ID")
                    mAdView = findViewById(R.id.adView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val img = SQLManager().getBackgroundImage(this)
        if (img.isNotEmpty()){
            if (img.startsWith("content://")){
                findViewById<ImageView>(R.id.background).setImageURI(Uri.parse(img))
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
