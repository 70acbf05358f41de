/*
 * Fills a footer strip with the battery percentage, the city and temperature from a weather query,
 * a speed-limit sign, a range readout and an oil-change warning. The fragment is its own listener
 * for location broadcasts, the weather lookup and the OBD service's status broadcasts, and the
 * callbacks that act write straight into views found by id. The two receivers are registered in
 * onResume and unregistered in onPause, so broadcast updates arrive only between those calls. The
 * last weather result is kept so a tap on the weather icon can pass it to the weather screen.
 */
package ru.zenmerel.dacarpro.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.BatteryManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.content.res.AppCompatResources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.activities.SettingsActivity
import ru.zenmerel.dacarpro.activities.WeatherActivity
import ru.zenmerel.dacarpro.classes.OpenWeatherMap
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.receivers.LocationReceiver
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class FooterBarFragment : Fragment(), LocationReceiver.IMyLocationReceived, OpenWeatherMap.WeatherInfoListener, ODBServiceStatusReceiver.IOBDStatusListener {

    /**
     * The previous fix, null until the first location arrives; onMyLocationReceived measures the
     * distance driven from it.
     */
    private var lastLocation: Location? = null
    private var locationReceiver: LocationReceiver? = null
    private val odbServiceStatusReceiver by lazy { ODBServiceStatusReceiver(this) }
    /**
     * Set only by a non-null weather result, so the icon's click handler checks isInitialized
     * before reading it.
     */
    private lateinit var weatherInfo: OpenWeatherMap.WeatherInfo

    private val batteryLevel: Int
        get() {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without registering anything.
            return activity!!.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)).let { batteryStatus ->
                val level: Int = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

                (if (level == -1 || scale == -1) {
                    50.0f
                } else {
                    // Level over scale as a percentage, truncated by toInt: level 45, scale 50
                    // gives 90. If either extra is missing, 50 is shown instead.
                    level.toFloat() / scale.toFloat() * 100.0f
                }).toInt()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  = inflater.inflate(R.layout.fragment_footer_bar, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { ctx ->
            this.view!!.findViewById<TextView>(R.id.tvBatteryLevel).setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(ctx, R.drawable.ic_battery), null, null, null)
            this.view!!.findViewById<TextView>(R.id.tvCity).setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(ctx, R.drawable.ic_map_pointer), null, null, null)
            this.view!!.findViewById<TextView>(R.id.tvDayMilegae).setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(ctx, R.drawable.ic_day_mileage), null, null, null)

            // The answer comes back later through gotWeatherInfo, which fills the city,
            // temperature and icon.
            OpenWeatherMap.getInstance().queryWeatherByGPS(context, this)
            updateBatteryLevel()

            this.view!!.findViewById<ImageView>(R.id.ivWeather).setOnClickListener {
                // A tap before the first weather result does nothing.
                if (!this::weatherInfo.isInitialized) return@setOnClickListener
                val intent = Intent(context, WeatherActivity::class.java)

                intent.putExtra("EXTRA_TEMPERATURE", weatherInfo.temp)
                intent.putExtra("EXTRA_WEATHER_CODE", weatherInfo.condition)
                intent.putExtra("EXTRA_WEATHER_ICON", weatherInfo.icon)
                intent.putExtra("EXTRA_CITY", weatherInfo.name)
                intent.putExtra("EXTRA_COUNTRY", weatherInfo.country)

                // At most five forecast days are passed on. A list of 3 gives arrays of 3, and a
                // list of 8 gives arrays of 5.
                val maxForecast = if(weatherInfo.forecastInfoList.size <= 5) weatherInfo.forecastInfoList.size else 5

                // Each entry pairs a day's minimum and maximum temperature, in the forecast list's
                // order. The codes array below pairs each day's condition with its icon.
                val resultHiLow: Array<Pair<Double?, Double?>?> = arrayOfNulls(maxForecast)
                for (i in resultHiLow.indices) {
                    resultHiLow[i] = Pair(weatherInfo.forecastInfoList[i].tempMin, weatherInfo.forecastInfoList[i].tempMax)
                }
                intent.putExtra("EXTRA_FORECAST_HI_LOW", resultHiLow)

                val resultCodes: Array<Pair<Int?, String?>?> = arrayOfNulls(maxForecast)
                for (i in resultCodes.indices) {
                    resultCodes[i] = Pair(weatherInfo.forecastInfoList[i].condition, weatherInfo.forecastInfoList[i].icon)
                }
                intent.putExtra("EXTRA_FORECAST_CODES", resultCodes)

                startActivity(intent)
            }
            // Opens settings with the oil_reminder flag set. This is the same image
            // onMyLocationReceived shows once the mileage reaches the oil range.
            this.view!!.findViewById<ImageView>(R.id.ivCheckEngine)?.setOnClickListener {
                val intent = Intent(context, SettingsActivity::class.java)
                intent.putExtra("oil_reminder", true)
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The receiver is created on the first resume and reused on later ones.
        locationReceiver = locationReceiver ?: LocationReceiver(this)
        activity?.registerReceiver(locationReceiver, IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"))
        activity?.registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter)
    }

    override fun onPause() {
        super.onPause()

        // These calls match the registrations in onResume. The battery text is also refreshed
        // here, because it is not updated while the fragment is visible.
        activity?.unregisterReceiver(locationReceiver)
        activity?.unregisterReceiver(odbServiceStatusReceiver)
        updateBatteryLevel()
    }

    override fun gotWeatherInfo(weatherInfo: OpenWeatherMap.WeatherInfo?) {
        // A null result is ignored, and the previous weather stays on screen. A result that comes
        // after the view is gone has nothing to show on.
        if (view == null) return
        weatherInfo?.let {
            this.weatherInfo = weatherInfo
            view!!.findViewById<TextView>(R.id.tvCity)?.text = weatherInfo.name
            // The number is truncated toward zero, while the ice check uses the exact value. So
            // -0.7 shows "0" together with the ice icon.
            view!!.findViewById<TextView>(R.id.tvTemp)?.text = weatherInfo.temp.toInt().toString()
            setWeatherIcon(weatherInfo)
            view!!.findViewById<ImageView>(R.id.ivIce)?.visibility = if (weatherInfo.temp >= 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * Status text and unsupported-command notices are not shown in this footer.
     */
    override fun onStatusReceived(status: String?) {}

    override fun onResult(cmdId: String?, cmdResult: String?, formattedResult: String?, cmdResultUnit: String?) {
        // Only SPEED results move the limit sign. The raw result is parsed as a whole number and
        // handed to updLimit.
        if(cmdId == "SPEED") {
            updLimit(cmdResult!!.toInt())
        }
    }

    override fun onNotSupported(cmdId: String?) {}
    override fun onStatUpdated() {}

    override fun onRangeUpdated(range: Float) {
        view!!.findViewById<TextView>(R.id.tvRange)?.let {
            // One decimal place in the default locale: 123.456 shows as "123.5".
            it.text = String.format("%.1f", range)
        }
        view!!.findViewById<TextView>(R.id.tvMetrics)?.let {
            it.text = if(TheApp.km) {
                getString(R.string.km)
            }
            else {
                getString(R.string.ml)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateBatteryLevel() {
        view!!.findViewById<TextView>(R.id.tvBatteryLevel)?.let {
            it.text = "${batteryLevel}%"
        }
    }

    override fun onMyLocationReceived(location: Location) {
        // distance since the last fix, in km or miles depending on the unit setting
        val delta = if(lastLocation != null) (lastLocation!!.distanceTo(location) / (if(TheApp.km) 1000 else 1609)) else 0f
        lastLocation = location

        view!!.findViewById<TextView>(R.id.tvMetrics).apply {
            text = if(TheApp.km) getString(R.string.km_h) else getString(R.string.ml_h)
        }
        // Speed in m/s times 3.6, truncated, whatever the unit setting: 25 m/s gives 90.
        val speedInKm = (location.speed * 3600 / 1000).toInt()
        updLimit(speedInKm)


        // mileage_value only grows here. The warning shows once it reaches range_oil, and a range
        // of 0 hides the warning and stops the counting.
        val sp = PreferenceManager.getDefaultSharedPreferences(context!!)
        val mileageValue = sp.getFloat("mileage_value", 0.0f)
        val oilRange = sp.getFloat("range_oil", 0.0f)

        if (oilRange > 0) {
            view!!.findViewById<ImageView>(R.id.ivCheckEngine)?.let {
                // Visibility is decided from the mileage before this fix's distance is added, so
                // the warning can appear one update late.
                it.visibility = if (mileageValue >= oilRange) View.VISIBLE else View.GONE
            }
            if (delta > 0) {
                sp.edit().putFloat("mileage_value", mileageValue + delta).apply()
            }
        } else {
            view!!.findViewById<ImageView>(R.id.ivCheckEngine)?.let {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * The sign is hidden at 60 or below, shows the 60 image from 61 to 89, and shows the 90 image
     * from 90 up. For example, 75 shows 60 and 95 shows 90.
     */
    private fun updLimit(speedInKm: Int) {
        view!!.findViewById<ImageView>(R.id.ivLimit).apply {
            visibility = if (speedInKm > 60) View.VISIBLE else View.GONE
        }

        if (speedInKm in 61..89) {
            view!!.findViewById<ImageView>(R.id.ivLimit).apply {
                setImageResource(R.drawable.ic_limit_60)
            }
        } else if (speedInKm >= 90) {
            view!!.findViewById<ImageView>(R.id.ivLimit).apply {
                setImageResource(R.drawable.ic_limit_90)
            }
        }
    }

    /**
     * Maps the condition number to an icon. Codes above 800 give cloudy and exactly 800 gives
     * clear, each in day or night form depending on whether the icon string contains "d". 701–799
     * gives fog, 600–700 snow and 200–299 storm, and codes below 200 give the day-clear icon.
     * 300–599 keeps the rain default.
     */
    private fun setWeatherIcon(weatherInfo: OpenWeatherMap.WeatherInfo) {
        var icon = R.drawable.ic_rain

        view!!.findViewById<ImageView>(R.id.ivWeather)?.let {
            if (weatherInfo.condition > 800) {
                icon = if (weatherInfo.icon.contains("d")) R.drawable.ic_day_cloudy else R.drawable.ic_night_cloudy
            } else if (weatherInfo.condition == 800) {
                icon = if (weatherInfo.icon.contains("d")) R.drawable.ic_day_clear else R.drawable.ic_night_clear
            } else if (weatherInfo.condition > 700) {
                icon = R.drawable.ic_foggy
            } else if (weatherInfo.condition >= 600) {
                icon = R.drawable.ic_snow
            } else if (weatherInfo.condition < 500) {
                if (weatherInfo.condition < 300) {
                    icon = if (weatherInfo.condition >= 200) R.drawable.ic_storm else R.drawable.ic_day_clear
                }
            }
            it.setImageResource(icon)
        }
    }
}
