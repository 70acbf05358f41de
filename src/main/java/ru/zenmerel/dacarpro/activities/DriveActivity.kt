/*
 * Shows a driving screen with a map, a speedometer, an RPM needle and a grid of OBD readings that
 * the user picks. OBD replies arrive in onResult from the status receiver, and GPS fixes arrive in
 * onMyLocationReceived. Both can write the same speed ticker, and speedSource decides which one
 * may. The parameters list holds indices into AvailableCommandNames, and results holds one display
 * string per parameter at the same position; refresh rebuilds both, queues the commands and
 * rebinds the grid. The map is Google or Yandex, picked once in onCreate from pref_map_type, and
 * receivers only deliver between onResume and onPause.
 */
package ru.zenmerel.dacarpro.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.robinhood.ticker.TickerView
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.MapType
import com.yandex.mapkit.traffic.TrafficLayer

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.adapters.DriveParametersAdapter
import ru.zenmerel.dacarpro.classes.RecyclerItemClickListener
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames
import ru.zenmerel.dacarpro.receivers.LocationReceiver
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class DriveActivity : BaseActivity(), LocationReceiver.IMyLocationReceived, ODBServiceStatusReceiver.IOBDStatusListener {

    /**
     * Holds a string resource id (R.string.km_h or R.string.ml_h), not a count; onResult uses it
     * to convert and label OBD speed.
     */
    var units : Int = 0
    /**
     * Indices into AvailableCommandNames.values(), one per grid cell, in the order the grid shows
     * them; it is null only until onCreate assigns it.
     */
    private var parameters: ArrayList<Int>? = null
    private var gMapView: MapView? = null
    private var yaMapView: com.yandex.mapkit.mapview.MapView? = null
    /**
     * Created only when the map type is "1", while the traffic button reads it whenever the map
     * type is not "0".
     */
    private lateinit var trafficLayer: TrafficLayer
    /**
     * "0" selects Google Maps; any other value selects the Yandex view.
     */
    private lateinit var mapTypeVal : String
    lateinit var mAdView : AdView
    private lateinit var googleMap:GoogleMap
    /**
     * Both receivers are built on first use in onResume and hand their callbacks back to this
     * activity.
     */
    private val odbServiceStatusReceiver : ODBServiceStatusReceiver by lazy { ODBServiceStatusReceiver(this) }
    private val locationReceiver : LocationReceiver by lazy { LocationReceiver(this) }
    override fun onStatUpdated() {
    }

    override fun onStatusReceived(status: String) {
    }

    override fun onRangeUpdated(range: Float) {
    }

    /**
     * Display text per parameter, so index i here always belongs to index i of parameters.
     */
    private lateinit var results: ArrayList<String>
    /**
     * Either "obd" or "gps"; only the matching source may write the speed ticker. It is loaded
     * from and saved to SQLManager settings.
     */
    private var speedSource = "obd"

    /**
     * Recenters the visible map on each fix, using the fix bearing as heading, then converts the
     * fix speed. On the Google path, a fix that comes before getMapAsync has set googleMap throws
     * UninitializedPropertyAccessException; the catch lets the speed still be shown.
     */
    override fun onMyLocationReceived(location: Location?) {
        if(location != null) {
            if (mapTypeVal == "0") {
                try {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                            .target(LatLng(location.latitude, location.longitude)).zoom(16f).bearing(
                                    location.bearing).tilt(45f).build()))
                } catch (e: UninitializedPropertyAccessException) {
                    e.printStackTrace()
                }

            } else {
                yaMapView?.map?.move(
                        com.yandex.mapkit.map.CameraPosition(Point(location.latitude, location.longitude), /* zoom = */ 16f, /* azimuth = */ location.bearing, /* tilt = */ 45f),
                        Animation(Animation.Type.SMOOTH, 0f),
                        null)
            }
            // Location.speed is in metres per second. For example, 10 m/s gives 10*3600/1000 = 36
            // km/h, or 10*3600/1609 ≈ 22.37, which toInt shows as 22 mph.
            val speed : Float
            val units : Int
            if(TheApp.km) {
                speed = (location.speed * 3600 / 1000).toFloat()
                units = R.string.km_h
            }
            else {
                speed = (location.speed * 3600 / 1609).toFloat()
                units = R.string.ml_h
            }
            // The units label is updated on every fix, but the number only when GPS is the chosen
            // source.
            if(speedSource == "gps") {
                findViewById<TickerView>(R.id.tvSpeedTop).text = speed.toInt().toString()
            }
            findViewById<TextView>(R.id.tvUnits).text = getText(units).toString()
        }
    }

    /**
     * Takes one OBD reply. Every grid position whose command name equals cmdId gets
     * formattedResult, and the adapter is updated. RPM and speed also drive the needle and the
     * ticker from the raw cmdResult, which must parse as an integer.
     */
    override fun onResult(cmdId: String, cmdResult: String, formattedResult: String, cmdResultUnit: String) {
        Log.d("OBDRESULT","$cmdId | $cmdResult | $cmdResultUnit | $formattedResult")
        for((index, p) in parameters?.withIndex()!!) {
            if(AvailableCommandNames.values()[p].name == cmdId) {
                results?.set(index, formattedResult)
                (findViewById<RecyclerView>(R.id.rvParameters)?.adapter as DriveParametersAdapter).updateItems(parameters!!,results!!)
            }
        }
        if(cmdId == "ENGINE_RPM") {
            val rpm = cmdResult.toInt()
            // arrow rotation is clamped to [-126, 126] degrees
            var degree = mapRanges(0f, 9500f, 0f, 252f, rpm) - 126
            // For example, 3000 rpm maps to 3000/9500*252 ≈ 79.6, and minus 126 gives about -46.4
            // degrees. 0 rpm gives -126 and 4750 rpm gives 0, the middle of the dial. Readings
            // above 9500 would pass 126 and are cut back here.
            if(degree <= -126)
                degree = -126f
            else if(degree >= 126)
                degree = 126f
            val rpmArrow = findViewById<ImageView>(R.id.rpmArrow)
            // The needle eases to the new angle over 500 ms; each new reading starts a fresh
            // animation toward its own angle.
            rpmArrow.animate().rotation(degree).setDuration(500)
                    .setInterpolator(DecelerateInterpolator()).start()
        }
        if(cmdId == "SPEED" && speedSource == "obd") {
            // In miles, 100 km/h becomes 100*1000/1609 = 62 with integer division.
            var speed = cmdResult.toInt()
            // OBD speed comes in km/h, so it is turned into mph the way the GPS speed is.
            if (units == R.string.ml_h) speed = speed * 1000 / 1609
            findViewById<TickerView>(R.id.tvSpeedTop).text = speed.toString()
            findViewById<TextView>(R.id.tvUnits).text = getText(units).toString()
        }
    }

    /**
     * Maps toConvert linearly from [fromLeft, fromRight] onto [toLeft, toRight] without clamping;
     * a fromRight equal to fromLeft would divide by zero.
     */
    private fun mapRanges(fromLeft: Float, fromRight: Float, toLeft: Float, toRight: Float, toConvert: Int): Float {
        val fromRange = fromRight - fromLeft
        val toRange = toRight - toLeft
        val toConvertAsPercentageOfFromRange = (toConvert - fromLeft) / fromRange
        return toLeft + toConvertAsPercentageOfFromRange * toRange
    }

    /**
     * Only results is changed here; the grid is not told to redraw. Commands not in the grid
     * (index -1) are ignored.
     */
    override fun onNotSupported(cmdId: String) {
        val cmdIndex = getCmdIndex(cmdId)
        if(cmdIndex>=0)
            results.set(cmdIndex, "NOT SUPPORTED")
    }

    /**
     * Returns the last position whose command name equals cmdId, or -1 if none does or cmdId is
     * null.
     */
    private fun getCmdIndex(cmdId: String?) : Int {
        var res = -1
        for((index, p) in parameters?.withIndex()!!) {
            if (AvailableCommandNames.values()[p].name == cmdId) {
                res = index
            }
        }
        return res
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // MapKit gets its key and is initialized before super.onCreate and setContentView, so it
        // is set up before the layout inflates the Yandex MapView.
        MapKitFactory.setApiKey("YOUR_YANDEX_MAPKIT_API_KEY")
        MapKitFactory.initialize(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drive)
        parameters = ArrayList()
        gMapView = findViewById<MapView>(R.id.gmapview)
        yaMapView = findViewById<com.yandex.mapkit.mapview.MapView>(R.id.ymapview)
        // The Google MapView needs the activity lifecycle passed to it, starting here and going on
        // in the overrides below.
        gMapView?.onCreate(savedInstanceState)
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        mapTypeVal = sp.getString("pref_map_type", "0")
        // Only the value "1" sets up the Yandex map, turns on its user location layer with
        // heading, and creates the traffic layer, hidden at first.
        if(mapTypeVal=="1") {
            yaMapView?.map?.mapType = MapType.MAP
            yaMapView?.map?.userLocationLayer?.isEnabled = true
            yaMapView?.map?.userLocationLayer?.isHeadingEnabled = true
            trafficLayer = MapKitFactory.getInstance().createTrafficLayer(yaMapView!!.mapWindow)
            trafficLayer.isTrafficVisible = false
        }
        // Four columns for the parameter cells; refresh sets the adapter later.
        findViewById<RecyclerView>(R.id.rvParameters).layoutManager = GridLayoutManager(this,4)
        val speedTicker = findViewById<TickerView>(R.id.tvSpeedTop)
        speedTicker.text = "--"

        //выяснить, применяем датчик или gps для показа скорости
        val sqlManager = SQLManager()
        // Defaults to "obd" when nothing has been saved.
        speedSource = sqlManager.getSetting("speed_source","obd",this)
        findViewById<TextView>(R.id.tvSpeedSource).text = if(speedSource == "gps") getString(R.string.gps) else getString(R.string.obd)


        val myCustomFont = Typeface.createFromAsset(assets, "digi2.ttf")
        findViewById<TickerView>(R.id.tvSpeedTop).typeface = myCustomFont

        if(TheApp.km)
            units = R.string.km_h
        else
            units = R.string.ml_h

        (application as TheApp).queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
            // Runs when the purchase history query ends. A false result initializes Mobile Ads and
            // loads a banner into adView; otherwise no ad is requested and mAdView stays unset.
            override fun onComplete(result: Boolean) {
                if (!result) {
                    MobileAds.initialize(this@DriveActivity, "ca-app-pub-0000000000000000~0000000000")
                    mAdView = findViewById(R.id.adView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                }
            }
        })

    }

    /**
     * Runs on every return to the screen. It registers the receivers that onPause removes, sets up
     * the chosen map, binds all click listeners again (replacing earlier ones) and calls refresh,
     * which queues the OBD commands again.
     */
    override fun onResume() {
        gMapView?.onResume()
        super.onResume()
        Utils.setOBDActivity(this, "DriveActivity")
        registerReceiver(odbServiceStatusReceiver, ObdGatewayService.statusFilter)
        registerReceiver(locationReceiver, IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"))

        if (mapTypeVal == "0") {
            yaMapView?.visibility = View.GONE
            // The Google buttons below read googleMap, which exists only after this callback has
            // run; a tap before then does nothing.
            gMapView?.getMapAsync { it ->
                googleMap = it
                // First animates to zoom 17 over the current target, then jumps to the last known
                // fix if a provider has one.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(googleMap.cameraPosition.target).zoom(17f).bearing(180f).tilt(45f).build()))

                val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
                val criteria = Criteria()
                // With an empty Criteria and true, getBestProvider returns an enabled provider or
                // null. The last known fix may also be null, and then the camera stays where it
                // is.
                val bestProvider = locationManager.getBestProvider(criteria, true)
                val location = bestProvider?.let { locationManager.getLastKnownLocation(it) }

                if (location != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                            .target(LatLng(location.latitude, location.longitude)).zoom(17f).bearing(
                                    180f).tilt(45f).build()))
                }

                // My-location is shown only when coarse location permission is granted; otherwise
                // it is turned off.
                googleMap.isMyLocationEnabled = ContextCompat.checkSelfPermission(this@DriveActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                googleMap.uiSettings.isCompassEnabled = true
                googleMap.uiSettings.isRotateGesturesEnabled = true
                googleMap.uiSettings.isScrollGesturesEnabled = true
                googleMap.uiSettings.isTiltGesturesEnabled = true
                googleMap.uiSettings.isZoomGesturesEnabled = true
                googleMap.uiSettings.isZoomControlsEnabled = false
                googleMap.uiSettings.isIndoorLevelPickerEnabled = true
            }

        } else {
            // The Yandex path has no async setup, so it moves the camera to the last known fix at
            // once, facing 180 degrees.
            gMapView?.visibility = View.GONE
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            val criteria = Criteria()
            val bestProvider = locationManager.getBestProvider(criteria, true)
            val location = bestProvider?.let { locationManager.getLastKnownLocation(it) }
            if (location != null) {
                yaMapView?.map?.move(
                        com.yandex.mapkit.map.CameraPosition(Point(location.latitude, location.longitude), /* zoom = */ 17f, /* azimuth = */ 180f, /* tilt = */ 45f),
                        Animation(Animation.Type.SMOOTH, 0f),
                        null)
            }
        }

        findViewById<Button>(R.id.toggleInfoBtn).setOnClickListener({
            val driveInfo  = findViewById<Group>(R.id.driveInfo)
            driveInfo.visibility = if(driveInfo.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        })

        // Tapping the speed switches between OBD and GPS, blanks the ticker until the new source
        // reports, and saves the choice so onCreate restores it.
        findViewById<TickerView>(R.id.tvSpeedTop).setOnClickListener {
            speedSource = if(speedSource == "gps") "obd"  else "gps"
            findViewById<TextView>(R.id.tvSpeedSource).text = if(speedSource == "gps") getString(R.string.gps) else getString(R.string.obd)
            (findViewById<TickerView>(R.id.tvSpeedTop)).text = "--"
            SQLManager().saveSetting("speed_source",speedSource,this)
        }

        findViewById<ImageView>(R.id.toggleTraficBtn).setOnClickListener {
            if(mapTypeVal == "0") {
                // On Google, the isInitialized check ignores taps that come before the map is
                // ready.
                if (::googleMap.isInitialized) googleMap.isTrafficEnabled = !googleMap.isTrafficEnabled
            }
            else
                trafficLayer.setTrafficVisible(!trafficLayer.isTrafficVisible)
        }

        findViewById<ImageView>(R.id.toggleLayerBtn).setOnClickListener {
            if(mapTypeVal == "0") {
                // Normal goes to hybrid, and any other type goes back to normal; the Yandex branch
                // flips between MAP and SATELLITE the same way.
                if (::googleMap.isInitialized) when (googleMap.mapType) {
                    GoogleMap.MAP_TYPE_NORMAL -> googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                    else -> {
                        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    }
                }
            }
            else{
                if(yaMapView?.map?.mapType == MapType.MAP)
                    yaMapView?.map?.mapType = MapType.SATELLITE
                else
                    yaMapView?.map?.mapType = MapType.MAP
            }
        }
        refresh()
    }

    /**
     * Reloads the chosen parameters, resets each result to "--", queues one OBD command per
     * parameter and binds a new adapter. A failing addCommand, such as an index outside
     * AvailableCommandNames, is swallowed so the other commands still get queued.
     */
    private fun refresh(){
        parameters = SQLManager().getDriveParameters(this)
        results = ArrayList<String>()
        parameters?.forEach {
            results.add("--")
            try{
                Utils.addCommand(this, AvailableCommandNames.values()[it].name)
            } catch (e: Exception) {

            }
        }
        val adapter = DriveParametersAdapter(parameters!!, results)
        // The adapter is set at the end of refresh, so only the first refresh adds the tap listener;
        // another one each time would pile up.
        val rv = findViewById<RecyclerView>(R.id.rvParameters)
        if (rv.adapter == null) rv.addOnItemTouchListener(RecyclerItemClickListener(this, rv, object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val intent= Intent(this@DriveActivity, CommandSelectActivity::class.java)
                // The tapped position goes out and comes back with the chosen command, so
                // onActivityResult knows which slot to change.
                intent.putExtra("cmdIndex", position)
                startActivityForResult(intent, REQ_SELECT_CMD)
            }

            override fun onLongItemClick(view: View, position: Int) {
            }
        }))
        findViewById<RecyclerView>(R.id.rvParameters).adapter = adapter
    }

    companion object {
        private const val REQ_SELECT_CMD = 1016
    }

    /**
     * Applies the command picked in CommandSelectActivity. With three parameters, a pick for slot
     * 3 adds a fourth entry, and any other pick overwrites that slot; then refresh reloads and
     * queues again. Results that are not RESULT_OK are ignored, and cmdIndex and cmd default to 0
     * if missing.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK)
            if(reqCode==REQ_SELECT_CMD) {
                var cmdIndex = data!!.getIntExtra("cmdIndex", 0)
                val cmdId = data.getIntExtra("cmd", 0)
                if(parameters!!.size == 3 && cmdIndex == 3)
                    SQLManager().addDriveParameter(cmdIndex, cmdId, this)
                else
                    SQLManager().saveDriveParameter(cmdIndex, cmdId, this)
                refresh()
        }
    }

    override fun onStart() {
        super.onStart()
        // The Yandex MapView and MapKit start and stop together with the activity.
        MapKitFactory.getInstance().onStart()
        yaMapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        yaMapView?.onStop()
        MapKitFactory.getInstance().onStop()
    }

    override fun onPause() {
        gMapView?.onPause()
        super.onPause()
        // Undoes onResume: it clears the name given to Utils.setOBDActivity and removes both
        // receivers, so no readings arrive while paused.
        Utils.setOBDActivity(this, "")
        unregisterReceiver(locationReceiver)
        unregisterReceiver(odbServiceStatusReceiver)
    }

    override fun onDestroy() {
        gMapView?.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        gMapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Gives the bundle to the Google map so it can restore its state in onCreate.
        gMapView?.onSaveInstanceState(outState)
    }
}
