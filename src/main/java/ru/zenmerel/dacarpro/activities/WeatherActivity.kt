/*
 * Shows the current weather and a four-day forecast built from values passed in the launching
 * Intent, then loads a banner ad only when a purchase-history query reports false. onCreate reads
 * the extras under the companion keys, turns each condition code and icon name into a drawable
 * through resolveWeatherCode, and formats every temperature through getTempWithCelsius. The
 * forecast arrays are read at fixed indexes 0 to 3, so the sender must supply at least four
 * entries in each or the screen fails with an index error. One Calendar is moved forward a day
 * between slots, so the slots are filled in order.
 */
package ru.zenmerel.dacarpro.activities

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.Pair

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp

class WeatherActivity : BaseActivity() {

    /**
     * Assigned only inside the billing callback when the result is false; reading it on any other
     * path throws UninitializedPropertyAccessException.
     */
    lateinit var mAdView: AdView

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_weather)

        val btnBack: ImageButton = findViewById(R.id.btnBack)
        btnBack.setOnClickListener {

            finish()
        }


        val city = intent.getStringExtra(EXTRA_CITY)
        val country = intent.getStringExtra(EXTRA_COUNTRY)
        val addressTv: TextView = findViewById(R.id.addressTv)
        // A missing extra comes back as null, and the string template prints it as the text
        // "null".
        addressTv.text = "$city, $country"

        // With no extra the code defaults to 0, which falls to the else branch of
        // resolveWeatherCode and shows the clear-day drawable.
        val todayWeatherCode = intent.getIntExtra(EXTRA_WEATHER_CODE, 0)
        val todayWeatherIcon = intent.getStringExtra(EXTRA_WEATHER_ICON)

        val todayWeatherImage = resolveWeatherCode(todayWeatherCode, todayWeatherIcon)

        val imageView: ImageView = findViewById(R.id.weatherImg)
        imageView.setImageResource(todayWeatherImage)


        // toInt truncates toward zero, so 21.7 shows as 21 and -3.9 as -3.
        val todayTemperature = intent.getDoubleExtra(EXTRA_TEMPERATURE, 0.0).toInt()
        val temperatureTv: TextView = findViewById(R.id.temperatureTv)
        temperatureTv.text = getTempWithCelsius(todayTemperature)

        // Both arrays arrive as serialized extras and are cast without a check; a missing key
        // makes the !! or the cast throw. The first slot shows today's image, so index 0 of
        // forecastCodes is never read.
        val forecastCodes = intent.extras!![EXTRA_FORECAST_CODES] as Array<Pair<Int, String>>
        // In each pair, first is shown as the low and second as the high.
        val forecastHiLow: Array<Pair<Double, Double>> =
            intent.extras!![EXTRA_FORECAST_HI_LOW] as Array<Pair<Double, Double>>


        // Starts at the current moment, so the first slot shows today's date and weekday in the
        // device locale.
        val cal = Calendar.getInstance()
        val formatDate =
            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val formatDay = SimpleDateFormat("EEE", Locale.getDefault())

        val low1Tv: TextView = findViewById(R.id.low1)
        low1Tv.text = getTempWithCelsius(forecastHiLow[0].first.toInt())
        val high1Tv: TextView = findViewById(R.id.high1)
        high1Tv.text = getTempWithCelsius(forecastHiLow[0].second.toInt())
        val icon1: ImageView = findViewById(R.id.icon1)
        icon1.setImageResource(todayWeatherImage)
        val date1: TextView = findViewById(R.id.date1)
        date1.text = formatDate.format(Date(cal.timeInMillis))
        val day1: TextView = findViewById(R.id.day1)
        day1.text = formatDay.format(Date(cal.timeInMillis))


        // Adding to DAY_OF_YEAR rolls over month and year ends, so 31.12.yyyy becomes 01.01 of the
        // next year.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val low2Tv: TextView = findViewById(R.id.low2)
        low2Tv.text = getTempWithCelsius(forecastHiLow[1].first.toInt())
        val high2Tv: TextView = findViewById(R.id.high2)
        high2Tv.text = getTempWithCelsius(forecastHiLow[1].second.toInt())
        val icon2: ImageView = findViewById(R.id.icon2)
        icon2.setImageResource(
            resolveWeatherCode(
                forecastCodes[1].first,
                forecastCodes[1].second
            )
        )
        val date2: TextView = findViewById(R.id.date2)
        date2.text = formatDate.format(Date(cal.timeInMillis))
        val day2: TextView = findViewById(R.id.day2)
        day2.text = formatDay.format(Date(cal.timeInMillis))


        cal.add(Calendar.DAY_OF_YEAR, 1)
        val low3Tv: TextView = findViewById(R.id.low3)
        low3Tv.text = getTempWithCelsius(forecastHiLow[2].first.toInt())
        val high3Tv: TextView = findViewById(R.id.high3)
        high3Tv.text = getTempWithCelsius(forecastHiLow[2].second.toInt())
        val icon3: ImageView = findViewById(R.id.icon3)
        icon3.setImageResource(
            resolveWeatherCode(
                forecastCodes[2].first,
                forecastCodes[2].second
            )
        )
        val date3: TextView = findViewById(R.id.date3)
        date3.text = formatDate.format(Date(cal.timeInMillis))
        val day3: TextView = findViewById(R.id.day3)
        day3.text = formatDay.format(Date(cal.timeInMillis))


        cal.add(Calendar.DAY_OF_YEAR, 1)
        val low4Tv: TextView = findViewById(R.id.low4)
        low4Tv.text = getTempWithCelsius(forecastHiLow[3].first.toInt())
        val high4Tv: TextView = findViewById(R.id.high4)
        high4Tv.text = getTempWithCelsius(forecastHiLow[3].second.toInt())
        val icon4: ImageView = findViewById(R.id.icon4)
        icon4.setImageResource(
            resolveWeatherCode(
                forecastCodes[3].first,
                forecastCodes[3].second
            )
        )
        // Weekday and date both come from the same Calendar value, so the order of these two lines
        // does not matter.
        val day4: TextView = findViewById(R.id.day4)
        day4.text = formatDay.format(Date(cal.timeInMillis))
        val date4: TextView = findViewById(R.id.date4)
        date4.text = formatDate.format(Date(cal.timeInMillis))


        val app = application as TheApp
        // The callback may run after onCreate returns; nothing on this screen waits for it.
        app.queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {

            override fun onComplete(result: Boolean) {
                if (!result) {
                    // Initialization runs before the first ad request on this path.
                    MobileAds.initialize(this@WeatherActivity, "ca-app-pub-0000000000000000~0000000000")

                    mAdView = findViewById(R.id.adView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                }
            }

        })
    }


    @Suppress("DEPRECATION")
    private fun getTempWithCelsius(temp: Int): Spanned {
        // &#176; renders as the degree sign, so 21 becomes "21°C". The flagged overload exists
        // only from API level N; older levels use the one-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml("$temp&#176;C", Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml("$temp&#176;C")
        }
    }


    // Maps a weather condition code and icon name ("d" for day) to a drawable.
    private fun resolveWeatherCode(weatherCode: Int, icon: String): Int {
        // Branches are tested top to bottom, so the order sets the ranges: 801 and above cloudy,
        // 800 clear, 701 to 799 fog, 600 to 700 snow, 300 to 599 rain, 200 to 299 storm, below 200
        // clear day. For example, 803 with icon "04n" has no "d" and gives ic_night_cloudy, while
        // 700 fails the fog test and lands on snow.
        return when {
            weatherCode > 800
            -> if (icon.contains("d")) R.drawable.ic_day_cloudy else R.drawable.ic_night_cloudy
            weatherCode == 800
            -> if (icon.contains("d")) R.drawable.ic_day_clear else R.drawable.ic_night_clear
            weatherCode > 700
            -> R.drawable.ic_foggy
            weatherCode >= 600
            -> R.drawable.ic_snow
            weatherCode >= 500
            -> R.drawable.ic_rain
            weatherCode >= 300
            -> R.drawable.ic_rain
            weatherCode >= 200
            -> R.drawable.ic_storm
            else
            -> R.drawable.ic_day_clear
        }
    }

    /**
     * These keys must match the ones the launching code uses with putExtra, or every read above
     * falls back to its default or fails.
     */
    companion object {
        const val EXTRA_CITY = "EXTRA_CITY"
        const val EXTRA_COUNTRY = "EXTRA_COUNTRY"
        const val EXTRA_TEMPERATURE = "EXTRA_TEMPERATURE"
        const val EXTRA_WEATHER_CODE = "EXTRA_WEATHER_CODE"
        const val EXTRA_WEATHER_ICON = "EXTRA_WEATHER_ICON"
        const val EXTRA_FORECAST_CODES = "EXTRA_FORECAST_CODES"
        const val EXTRA_FORECAST_HI_LOW = "EXTRA_FORECAST_HI_LOW"
    }
}
