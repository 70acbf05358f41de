/*
 * A car-dashboard home screen that shows three pages in a ViewPager (start, OBD and applications),
 * controls the music stream volume and a MediaPlayerService, starts and stops an OBD gateway
 * service, and tracks in-app purchases. Data comes in through callbacks. OBD results arrive in
 * stateUpdate and go to odbFragment. Player state arrives through MediaPlayerStateReceiver and
 * sets isPlaying. Location broadcasts arrive through LocationReceiver and toggle the speed-limit
 * icon. Purchase state is read by an IabHelper set up in onCreate and re-queried from onStart,
 * onResume and applySettings. The results set isObdPurchased, which writes through to odbFragment,
 * so onCreate must have built the fragments before any inventory result or OBD callback arrives.
 */
package ru.zenmerel.dacarpro.activities

import android.app.Activity
import android.app.PendingIntent
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PersistableBundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.android.vending.billing.IInAppBillingService
import com.kobakei.ratethisapp.RateThisApp

import java.io.IOException

import ru.zenmerel.dacarpro.OnBuyOBDClickListener
import ru.zenmerel.dacarpro.OnStartButtonClickListener
import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.classes.Audio
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.fragments.ApplicationsFragment
import ru.zenmerel.dacarpro.fragments.ODBFragment
import ru.zenmerel.dacarpro.fragments.StartFragment
import ru.zenmerel.dacarpro.iab.IabHelper
import ru.zenmerel.dacarpro.io.AbstractGatewayService
import ru.zenmerel.dacarpro.io.ObdCommandJob
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.io.ObdProgressListener
import ru.zenmerel.dacarpro.receivers.LocationReceiver
import ru.zenmerel.dacarpro.receivers.MediaPlayerStateReceiver
import ru.zenmerel.dacarpro.services.MediaPlayerService

class MainActivityObsolete : AppCompatActivity(), ObdProgressListener, StartFragment.OnMusicClickListener, MediaPlayerStateReceiver.OnMediaPlayerStateChangedListener, OnStartButtonClickListener, StartFragment.OnSettingsClickListener, OnBuyOBDClickListener, LocationReceiver.IMyLocationReceived {

    /**
     * Last music-stream level read from AudioManager; mute, volumeUp and volumeDown each re-read
     * it before acting, so it never drives the stream on its own.
     */
    private var volume: Int = 0
    /**
     * Level saved by mute() just before zeroing the stream, restored on the next mute press; it
     * starts at 0, so unmuting a stream that was never muted here restores 0.
     */
    private var volumeWas: Int = 0
    /**
     * The setter looks up imgPlayPause on every assignment, so it may only be set after
     * setContentView in onCreate; true shows the pause icon, false the play icon.
     */
    var isPlaying: Boolean = false
        set(value) {
            field = value
            val imgPp = findViewById<ImageView>(R.id.imgPlayPause)
            imgPp.setImageResource(if (value) R.drawable.ic_pause else R.drawable.ic_av_play_arrow)
        }
    /**
     * True while bound to MediaPlayerService through serviceConnection; playAudio uses it to
     * choose between starting the service and broadcasting, and playerAction sends nothing while
     * it is false.
     */
    internal var serviceBound: Boolean = false
    /**
     * Position in this list is the pager position: 0 start, 1 OBD, 2 applications, as filled in
     * onCreate and read by PagesAdapter.
     */
    internal var pages: MutableList<Fragment>? = null
    internal var progressDialog: ProgressDialog? = null
    /**
     * Gateway service handed over by serviceConn on connect; isServiceBound guards every
     * dereference in doUnbindService.
     */
    private var service: AbstractGatewayService? = null
    private var isServiceBound: Boolean = false
    private var mediaPlayerStateReceiver: MediaPlayerStateReceiver? = null
    private var locationReceiver: LocationReceiver? = null
    /**
     * Assigned in onCreate; the isObdPurchased setter, stateUpdate, doBindService and
     * applySettings all touch it, so they must not run before onCreate.
     */
    lateinit var odbFragment: ODBFragment
    lateinit var applicationsFragment: ApplicationsFragment
    private var viewPager: ViewPager? = null
    private var btnMute: ImageButton? = null
    private var btnVolumeDown: ImageButton? = null
    private var btnVolumeUp: ImageButton? = null
    private var iabHelper: IabHelper? = null
    internal var mBillingService: IInAppBillingService? = null
    var isAdPurchased = false
    /**
     * Every assignment, including a repeat of the same value, is pushed to odbFragment so the OBD
     * page reflects the purchase.
     */
    var isObdPurchased: Boolean = false
        set(value) {
            field = value
            odbFragment.setObdPurchased(value)
        }

    /**
     * On connect, the activity is given to the service as its context and live data is started; if
     * starting throws IOException, doUnbindService stops the service if it is running, unbinds and
     * marks the OBD page stopped.
     */
    private val serviceConn = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            Log.d(TAG, "$className service is bound")
            isServiceBound = true
            service = (binder as AbstractGatewayService.AbstractGatewayServiceBinder).service
            service!!.setContext(this@MainActivityObsolete)
            Log.d(TAG, "Starting live data")
            try {
                service!!.startService()
            } catch (ioe: IOException) {
                Log.e(TAG, "Failure Starting live data")
                doUnbindService()
            }

        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.d(TAG, "$className service is unbound")
            isServiceBound = false
        }
    }

    /**
     * Shared result map, cleared by mQueueCommands whenever the running gateway service reports an
     * empty queue.
     */
    var commandResult: MutableMap<String, String> = HashMap()



    /**
     * The no-argument Handler attaches to the looper of the thread that builds the activity, the
     * main thread, so the queue ticks and their UI effects run there.
     */
    private val queueHandler = Handler()
    private val mQueueCommands = object:Runnable{
        override fun run() {
            if (service != null && service!!.isRunning)
                if (service!!.queueEmpty()) {
                    commandResult.clear()
                }
            // Re-posts itself every 500 ms until OBD stops or the screen goes. The shared
            // result map is cleared only when the service exists, is running and its command queue
            // is empty. Otherwise the tick only reschedules.
            queueHandler.postDelayed(this, 500)}
    }


    /**
     * Tracks only whether MediaPlayerService is bound; the binder itself is not kept, so the
     * player is controlled through intents and broadcasts.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }

    /**
     * Stores the media-service bound flag under "serviceStatus" so onRestoreInstanceState can read
     * it back.
     */
    public override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putBoolean("serviceStatus", serviceBound)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing key reads as false, so the next playAudio would start and bind the service
        // again.
        serviceBound = savedInstanceState.getBoolean("serviceStatus")
    }

    /**
     * Index -1 is ignored. When the service is not bound, the index rides on the start intent so
     * the service begins with that track, and the same intent binds it. When it is bound, the
     * index goes out in a Broadcast_PLAY_NEW_AUDIO broadcast instead; for example, index 3 reaches
     * the service as the "audioIndex" extra either way.
     */
    private fun playAudio(audioIndex: Int) {
        //Check is service is active
        if (audioIndex != -1) {
            if (!serviceBound) {
                val playerIntent = Intent(this, MediaPlayerService::class.java)
                playerIntent.putExtra("audioIndex", audioIndex)
                startService(playerIntent)
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            } else {
                //Service is active
                //Send a broadcast to the service -> PLAY_NEW_AUDIO
                val broadcastIntent = Intent(Broadcast_PLAY_NEW_AUDIO)
                broadcastIntent.putExtra("audioIndex", audioIndex)
                sendBroadcast(broadcastIntent)
            }
        }
    }

    /**
     * Wraps an explicit MediaPlayerService intent carrying the action in a PendingIntent and sends
     * it, which delivers the action to the service as a start command. Each action passes its own
     * request code (play 0, pause 1, next 2, previous 3). A cancelled PendingIntent is caught and
     * shown as a toast.
     */
    private fun playerAction(action: String, requestCode: Int) {
        if (serviceBound) {

            val actionIntent = Intent(this, MediaPlayerService::class.java)
            actionIntent.action = action

            try {
                val contentIntent = PendingIntent.getService(this, requestCode, actionIntent, 0)
                contentIntent.send()

            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
                Toast.makeText(this, "PendingIntent.CanceledException ", Toast.LENGTH_LONG).show()

            }

        }
    }

    private fun pauseAudio() {
        playerAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PAUSE", 1)
    }

    private fun nextTrack() {
        playerAction("ru.zenmerel.cardashboard.audioplayer.ACTION_NEXT", 2)
    }

    private fun prevTrack() {
        playerAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PREVIOUS", 3)
    }

    private fun playResume() {
        playerAction("ru.zenmerel.cardashboard.audioplayer.ACTION_PLAY", 0)
    }

    /**
     * Receivers are registered here and unregistered in onPause, so the two calls stay balanced.
     * The state receiver is created once and reused across resumes.
     */
    public override fun onResume() {
        super.onResume()
        if (mediaPlayerStateReceiver == null)
            mediaPlayerStateReceiver = MediaPlayerStateReceiver(this)

        registerReceiver(locationReceiver, IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"))
        registerReceiver(mediaPlayerStateReceiver, MediaPlayerStateReceiver.mediaPlayerServiceIntentFilter)


        queryPurchasedItems()

        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The icon shows the action a press would take: ic_volume_off while sound is on (press
        // mutes), ic_volume_on at level 0 (press restores).
        btnMute?.setImageResource(if (volume > 0) R.drawable.ic_volume_off else R.drawable.ic_volume_on)


        // Battery, theme and background are refreshed on every resume so changes made in other
        // screens show on return.
        updateBatteryLevel()
        checkTheme()
        updateBackground()
    }

    override fun onStart() {
        super.onStart()
        queryPurchasedItems()
    }

    /**
     * Mirrors the registrations in onResume; the state receiver is skipped if it was never
     * created.
     */
    public override fun onPause() {
        super.onPause()
        if (mediaPlayerStateReceiver != null)
            unregisterReceiver(mediaPlayerStateReceiver)

        unregisterReceiver(locationReceiver)
    }

    companion object {

        private const val TAG = "MainActivityObsolete"
        /**
         * Three brightness steps that updateBrightness cycles through and onCreate uses as the
         * default setting.
         */
        private const val MEDIUM_BRIGHTNESS = 127
        private const val LOW_BRIGHTNESS = 0
        private const val HIGH_BRIGHTNESS = 255
        const val Broadcast_PLAY_NEW_AUDIO = "ru.zenmerel.cardashboard.audioplayer.PlayNewAudio"
        /**
         * Readable anywhere but writable only inside the companion.
         */
        var REQUEST_ENABLE_BT = 1001
            private set
        const val REQUEST_MUSIC = 1003
    }

    /**
     * On success both flags are first reset to false and then set only for SKUs found among the
     * owned items. An item no longer owned therefore clears its flag. For example, owning only the
     * ad SKU gives isObdPurchased false and isAdPurchased true. On failure the flags keep their
     * previous values.
     */
    private var mQueryFinishedListener: IabHelper.QueryInventoryFinishedListener = IabHelper.QueryInventoryFinishedListener { result, inventory ->
        if (result.isFailure) {
            Log.v(TAG, "FAIL: $result")
        } else {
            val skus = inventory.allOwnedSkus
            isObdPurchased = false
            isAdPurchased = false
            if (skus.size > 0) {
                Log.v(TAG, "skus.size = " + skus.size)
                for (sku in skus) {

                    if (sku == "id_obd_feature_352651") {
                        isObdPurchased = true
                    }
                    if (sku == "disable_ad_112211") {
                        isAdPurchased = true
                    }
                }
            }
        }
    }

    /**
     * A failed purchase only logs. Buying the SKU checked first grants both the OBD and the ad
     * flag, while the ad SKU grants only the ad flag.
     */
    internal var mPurchaseFinishedListener: IabHelper.OnIabPurchaseFinishedListener = IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
        if (result.isFailure) {
            Log.d(TAG, "Error purchasing: $result")
            return@OnIabPurchaseFinishedListener
        } else {
            if (purchase.getSku() == "id_obd_feature_352651") {
                //give user access to premium content and update the UI
                isObdPurchased = true
                isAdPurchased = true
            }
            if (purchase.getSku() == "disable_ad_112211") {
                //give user access to premium content and update the UI
                isAdPurchased = true
            }
        }
    }

    // Bluetooth
    private fun doBindService() {
        // Sends the restart action to ObdGatewayService through startService and marks the OBD
        // page running; no binding happens here, so serviceConn callbacks are not triggered by
        // this call.
        val serviceIntent = Intent(this, ObdGatewayService::class.java)


        serviceIntent.action = "ru.zenmerel.cardashboard.io.ACTION_RESTART"
        startService(serviceIntent)

        odbFragment.setOdbRunning(true)
    }


    /**
     * Acts only while bound. It stops the service first if it is still running, then unbinds and
     * clears the flag, so a second call does nothing.
     */
    private fun doUnbindService() {
        if (isServiceBound) {
            if (service!!.isRunning) {
                service!!.stopService()
            }
            Log.d(TAG, "Unbinding OBD service..")
            unbindService(serviceConn)
            isServiceBound = false
            odbFragment.setOdbRunning(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_obsolete)

        // The location receiver is created here because onResume and onPause register and
        // unregister this same instance.
        locationReceiver = LocationReceiver(this)
        registerReceiver(locationReceiver, IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"))

        viewPager = findViewById(R.id.viewPager)
        pages = ArrayList()
        applicationsFragment = ApplicationsFragment.getInstance()
        // A NullPointerException while loading the app list is swallowed, so the applications page
        // is still added, just without apps.
        try {
            applicationsFragment.setApps(SQLManager().loadApps(this))
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        // The order of these adds fixes the pager positions that PagesAdapter returns.
        pages?.add(StartFragment.getInstance())
        odbFragment = ODBFragment.getInstance()
        pages?.add(odbFragment)
        pages?.add(applicationsFragment)

        val pagesAdapter = PagesAdapter(supportFragmentManager)

        viewPager?.adapter = pagesAdapter

        val base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        // Setup runs asynchronously. Purchases are queried only once it succeeds, and
        // queryPurchasedItems does nothing until isSetupDone, so earlier calls from onStart or
        // onResume are skipped.
        iabHelper = IabHelper(this, base64EncodedPublicKey)


        iabHelper!!.startSetup(IabHelper.OnIabSetupFinishedListener { result ->
            if (!result.isSuccess) {
                Toast.makeText(this@MainActivityObsolete, "Ошибка подключения к аккаунту Google.", Toast.LENGTH_LONG).show()
                Log.v(TAG, "Problem setting up In-app Billing: $result")
            }else {
                queryPurchasedItems()
            }
        })


        updateBackground()

        // Reapplies the stored brightness, falling back to MEDIUM_BRIGHTNESS when none is saved.
        val currentBrightness = SQLManager().getSetting("brightness", MEDIUM_BRIGHTNESS, this)
        Utils.setBrightness(this, currentBrightness)

        // The library prompt follows its own launch and install thresholds and runs alongside the
        // custom dialog scheduled at the end of onCreate, which is guarded by the "rate"
        // preference.
        val config = RateThisApp.Config(3, 3)
        RateThisApp.init(config)
        RateThisApp.showRateDialogIfNeeded(this)

        btnMute = findViewById(R.id.btnMute) as ImageButton?
        btnMute?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mute()
            }
        })

        btnVolumeDown = findViewById(R.id.btnVolumeDown) as ImageButton?
        btnVolumeDown?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                volumeDown()
            }
        })

        btnVolumeUp = findViewById(R.id.btnVolumeUp) as ImageButton?
        btnVolumeUp?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                volumeUp()
            }
        })


        updateBatteryLevel()



        // A transparent scrim keeps the dashboard fully visible while the drawer is open; btnMenu
        // opens it from the END edge.
        val drawer = findViewById(R.id.drawer) as DrawerLayout?
        drawer!!.setScrimColor(Color.TRANSPARENT)

        val btnMenu = findViewById(R.id.btnMenu) as ImageView?
        btnMenu!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                drawer.openDrawer(Gravity.END)
            }
        })

        val ivGoogleNow = findViewById(R.id.ivGoogleNow) as ImageView?
        ivGoogleNow!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startGoogleNow()
            }
        })

        // Schedules the custom rating dialog only until the user has submitted a rating once.
        if (!loadRateStatus())
            showRateDialogWithDelay()
    }


    /**
     * Resolves the default handler for a HOME intent and returns true only when that activity
     * belongs to this package; a null activityInfo gives false.
     */
    fun isHomeApp(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        val res = packageManager.resolveActivity(intent, 0)

        return res.activityInfo != null && packageName == res.activityInfo.packageName
    }


    /**
     * Briefly forces this component enabled, fires a new-task HOME intent, then returns the
     * component to its manifest default state; DONT_KILL_APP keeps the process alive across both
     * changes.
     */
    fun resetPreferredLauncherAndOpenChooser(context: Context) {

        val componentName = ComponentName(context, MainActivityObsolete::class.java)
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)

        val selector = Intent(Intent.ACTION_MAIN)
        selector.addCategory(Intent.CATEGORY_HOME)
        selector.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(selector)

        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP)
    }


    /**
     * Fires a HOME intent in a new task, so whichever launcher the system resolves, or its
     * chooser, comes up.
     */
    fun chooseDefault() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

    }

    /**
     * Disables this component so the HOME intent resolves to another home activity, launches it,
     * then re-enables the component. onBackPressed uses this to leave the dashboard for another
     * launcher without finishing it.
     */
    private fun chooseLauncher(c: Context) {
        val p = c.packageManager
        val componentName = ComponentName(c, MainActivityObsolete::class.java)
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }


    /**
     * Reads the "rate" flag from the private "rate" preferences file; it is false until
     * saveRateStatus runs.
     */
    private fun loadRateStatus(): Boolean {
        val sp = getSharedPreferences("rate", Context.MODE_PRIVATE)
        return sp.getBoolean("rate", false)
    }

    private fun saveRateStatus() {
        val sp = getSharedPreferences("rate", Context.MODE_PRIVATE)
        val ed = sp.edit()
        ed.putBoolean("rate", true)
        ed.apply()
    }

    /**
     * Checks the flag again and posts the dialog 30 * 1000 = 30000 ms later. A BadTokenException,
     * thrown when the activity's window is gone by then, is caught so the delayed task cannot
     * crash the app.
     */
    private fun showRateDialogWithDelay() {
        if (!loadRateStatus()) {
            val mPostTask = Runnable {
                this@MainActivityObsolete.runOnUiThread{
                    try {
                        showRateDialog()
                    } catch (e: WindowManager.BadTokenException) {
                        e.printStackTrace()
                    }
                }
            }
            val mHandler = Handler()
            mHandler.postDelayed(mPostTask, (30 * 1000).toLong())
        }
    }

    /**
     * Ratings of 1 to 3 only thank the user, 4 or 5 open the store page, and any other value such
     * as 0 does neither. Any press of the positive button saves the rated flag, so the dialog is
     * not scheduled again. The negative button saves nothing, so the next onCreate schedules it
     * again.
     */
    internal fun showRateDialog() {

        val vi = LayoutInflater.from(this)
        val view = vi.inflate(R.layout.dialog_rate, null)
        val ratingBar = view.findViewById(R.id.rb) as RatingBar
        val builder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        builder.setView(view)


        val alertDialog = builder.create()
        alertDialog.setTitle("Оцените нас, пожалуйста!")
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Позже") { dialogInterface, i -> }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Оценить") { dialogInterface, i ->
            val rating = ratingBar.rating
            if (rating == 1f || rating == 2f || rating == 3f) {
                showToast("Спасибо за оценку!")
            } else if (rating == 4f || rating == 5f) {
                goTo("https://play.google.com/store/apps/details?id=ru.zenmerel.cardashboard")
            }
            saveRateStatus()
        }
        alertDialog.show()
    }

    private fun goTo(link: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // FLAG_ACTIVITY_PREVIOUS_IS_TOP asks the system to treat this activity, not the browser,
        // as the top one when deciding the next focus.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
        startActivity(browserIntent)
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Truncates the percentage before adding the sign: level 73 of scale 100 gives 73.0, shown as
     * "73%", and 73.9 would also show "73%".
     */
    private fun updateBatteryLevel() {
        val level = batteryLevel.toInt().toString() + "%"

        val tvBatteryLevel = findViewById(R.id.tvBatteryLevel) as TextView
        tvBatteryLevel.text = level
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its last
     * intent without keeping a registration. If either extra is missing (-1), 50 is returned.
     */
    private val batteryLevel: Float
        get() {
            val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batteryIntent!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            return if (level == -1 || scale == -1) {
                50.0f
            } else level.toFloat() / scale.toFloat() * 100.0f

        }


    /**
     * Toggles between silent and the saved level. At level 7 a press stores 7 in volumeWas and
     * sets 0, and the next press restores 7. If the stream reached 0 some other way, the press
     * restores whatever volumeWas last held.
     */
    private fun mute() {
        val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume > 0) {
            volumeWas = volume

            manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            btnMute?.setImageResource(R.drawable.ic_volume_on)
        } else {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeWas, 0)
            btnMute?.setImageResource(R.drawable.ic_volume_off)
        }
    }


    /**
     * Raises the music stream one step and stops at the stream maximum; flags 0 means no system
     * volume UI is shown, and the mute icon is left unchanged.
     */
    private fun volumeUp() {
        val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val volumeMax = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        if (volume < volumeMax) {
            volume++
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        }

    }

    /**
     * Lowers by one step with a floor of 0 and sets the mute icon on every step, including the
     * step that reaches 0.
     */
    private fun volumeDown() {
        val manager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume > 0) {
            volume--
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            btnMute?.setImageResource(R.drawable.ic_volume_off)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the OBD queue loop so it does not keep re-posting after the activity is gone.
        queueHandler.removeCallbacks(mQueueCommands)

        if (serviceBound) {
            unbindService(serviceConnection)

            //service is active

        }

        // A non-null billing service means mBillingServiceConn connected, so it is the only
        // connection unbound here besides the media one.
        if (mBillingService != null) {

            unbindService(mBillingServiceConn)
        }
    }


    /**
     * Turns the raw binder into the billing AIDL interface on connect and drops it on disconnect,
     * which onDestroy relies on to decide whether to unbind.
     */
    private var mBillingServiceConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            mBillingService = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {

            mBillingService = IInAppBillingService.Stub.asInterface(service)
        }
    }

    /**
     * Cycles the stored brightness 0 → 127 → 255 → 0, saving and applying the next step; a stored
     * 127 becomes 255. A stored value outside these three matches no branch, so nothing changes.
     */
    private fun updateBrightness() {

        val currentBrightness = SQLManager().getSetting("brightness", MEDIUM_BRIGHTNESS, this)
        when (currentBrightness) {
            LOW_BRIGHTNESS -> {
                SQLManager().saveSetting("brightness", MEDIUM_BRIGHTNESS, this)
                Utils.setBrightness(this, MEDIUM_BRIGHTNESS)
            }
            MEDIUM_BRIGHTNESS -> {
                SQLManager().saveSetting("brightness", HIGH_BRIGHTNESS, this)
                Utils.setBrightness(this, HIGH_BRIGHTNESS)
            }
            HIGH_BRIGHTNESS -> {
                SQLManager().saveSetting("brightness", LOW_BRIGHTNESS, this)
                Utils.setBrightness(this, LOW_BRIGHTNESS)
            }
        }
    }

    private fun updateBackground() {
        try {
            val img = SQLManager().getSetting("back", this)
            if (img == null || img.isEmpty()) {
                val backImage = findViewById<ImageView>(R.id.imgBackground)
                backImage?.setImageResource(R.drawable.default_back)
            } else {
                if (img.startsWith("content://")) {
                    val background = findViewById<ImageView>(R.id.imgBackground)
                    background?.setImageURI(Uri.parse(img))
                } else {

                    val background = findViewById<ImageView>(R.id.imgBackground)
                    background?.setImageURI(Uri.parse("file:///" + Utils.getBackgroundsFolder() + img))
                }
            }
        } catch (e: Exception) {
            val backImage = findViewById<ImageView>(R.id.imgBackground)
            backImage?.setImageResource(R.drawable.default_back)
        }

    }


    // OBD
    private fun startODB() {
        // A device address must have been stored under "bluetooth_list_preference", for example by
        // establishConnection. If none is stored, a dialog offers the settings screen and nothing
        // starts.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val remoteDevice = prefs.getString("bluetooth_list_preference", "")

        //Проверяем был ли выбран bt адаптер
        if (remoteDevice!!.isEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.need_select_obd)
            builder.setPositiveButton(getString(R.string.settings)) { _, _ ->
                Utils.openSettings(this@MainActivityObsolete)
            }
            builder.setNegativeButton(R.string.cancel, null)
            builder.create().show()
        } else {
            //стартуем сервис
            doBindService()
            // Removing before posting keeps a single 500 ms loop running even when startODB is
            // called repeatedly, as applySettings does.
            queueHandler.removeCallbacks(mQueueCommands)
            queueHandler.post(mQueueCommands)
        }

    }

    private fun stopODB() {
        // The queue loop is halted before the stop action is sent, so no tick inspects a stopping
        // service.
        queueHandler.removeCallbacks(mQueueCommands)
        val serviceIntent = Intent(this, ObdGatewayService::class.java)
        serviceIntent.action = "ru.zenmerel.cardashboard.io.ACTION_STOP"
        startService(serviceIntent)
    }

    /**
     * Reached when settings return RESULT_OK.
     */
    private fun applySettings() {
        queryPurchasedItems()
        updateBackground()
        // The OBD service is restarted only if it runs, so new settings take effect. If it is
        // stopped, only purchases and the background are refreshed.
        if (odbFragment.isOdbRunning) {
            stopODB()
            startODB()
        }
    }

    /**
     * The first three request codes are handled only on RESULT_OK. The image pick is handled
     * separately, and super is always called last.
     */
    public override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (reqCode) {

                REQUEST_MUSIC -> {
                    // A missing extra gives index 0, the first track.
                    val audioIndex = data?.getIntExtra("audioIndex", 0)
                    playAudio(audioIndex!!)
                }
                Utils.VIDEO_SELECT -> {
                    playVideo(data!!.data!!)
                }

                Utils.REQUEST_SETTINGS -> applySettings()
            }
        }

        if (resultCode == Activity.RESULT_OK && reqCode == Utils.IMAGE_SELECT) {
            val imgUri = data?.data
            SQLManager().saveSetting("back", imgUri.toString(), this)
            val backImage = findViewById<ImageView>(R.id.imgBackground)
            backImage?.setImageURI(imgUri)

        }
        super.onActivityResult(reqCode, resultCode, data)
    }


    private fun playVideo(uri: Uri) {
        val goVideo = Intent(this, VideoActivity::class.java)
        goVideo.data = uri
        goVideo.action = "ru.zenmerel.cardashboard.action.VIEW"
        // Audio is paused before the video screen opens so both do not play at once.
        pauseAudio()
        startActivity(goVideo)
    }

    /**
     * Maps the command's name to an id through Utils.LookUpCommand, then hands the id with the
     * calculated result, and the whole job, to the OBD page.
     */
    override fun stateUpdate(job: ObdCommandJob) {
        val cmdResult: String?
        val cmdID: String?
        val cmdName = job.command.name

        val command = job.command

        cmdResult = command.calculatedResult
        cmdID = Utils.LookUpCommand(cmdName)

        Log.v(TAG, "stateUpdate : $cmdName = $cmdResult id= $cmdID")

        odbFragment.updateValue(cmdID, cmdResult)
        odbFragment.updateJob(job)
    }

    override fun onMusicClick() {
        startActivityForResult(Intent(this, MusicCatalogActivity::class.java), REQUEST_MUSIC)
    }


    override fun onMediaPlayerAudioChanged(audio: Audio?) {
        if (audio != null)
            Log.v(TAG, "onMediaPlayerStateChanged: " + audio.title)
        else Log.v(TAG, "onMediaPlayerStateChanged:  AUDIO NULL")
    }

    /**
     * These three player callbacks only switch the play/pause icon through the isPlaying setter.
     */
    override fun onMediaPlayerPaused() {
        isPlaying = false
    }

    override fun onMediaPlayerPlay() {
        isPlaying = true
    }

    override fun onMediaPlayerStop() {
        isPlaying = false
    }

    override fun onMediaProgress(audio: Audio?, duration: Int) {

    }

    /**
     * The flag is the current state, so a press inverts it: running stops OBD and stopped starts
     * it.
     */
    override fun onStartButtonClick(running: Boolean) {
        if (running) {
            stopODB()
        } else {
            startODB()
        }
    }

    /**
     * flagEndAsync clears any pending async marker so a fresh inventory query can start. The query
     * runs only once setup is done, and an in-progress exception is only logged.
     */
    private fun queryPurchasedItems() {
        if (iabHelper != null){

            if (iabHelper != null) iabHelper!!.flagEndAsync()
        }
        try {
            if ((iabHelper != null) && iabHelper!!.isSetupDone) {
                iabHelper!!.queryInventoryAsync(mQueryFinishedListener)
            }
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }


    }

    override fun onSettingsClick() {
        Utils.openSettings(this)
    }

    /**
     * Same reset as queryPurchasedItems, but the purchase flow launches only if setup is done and
     * nothing async is in progress. Request code 10001 tags its result, and
     * mPurchaseFinishedListener receives the outcome.
     */
    override fun onBuyOBDClick() {
        if (iabHelper != null ) {
            if (iabHelper != null ) iabHelper!!.flagEndAsync()
        }
        try {
            if ((iabHelper != null) && !iabHelper!!.isAsyncInProgress && iabHelper!!.isSetupDone) {
                iabHelper!!.launchPurchaseFlow(this, "id_obd_feature_352651", 10001, mPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD")
            }
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    /**
     * Public and taking a View, matching the signature used for click handlers declared in layout
     * XML.
     */
    fun onDayMileageClick(view: View) {
        startActivity(Intent(this, NightModeActivity::class.java))

    }

    /**
     * A fresh adapter makes the pager rebuild its pages, which is how a theme change reaches them.
     */
    private fun resetAdapter() {
        val pagesAdapter = PagesAdapter(supportFragmentManager)
        viewPager?.adapter = pagesAdapter
    }

    /**
     * Themes 1 to 4 give the three volume buttons background button_shape_1 to button_shape_4; any
     * other value leaves the current backgrounds.
     */
    private fun checkTheme() {
        when (TheApp.theme) {
            1 -> {
                btnVolumeUp?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_1)
                btnMute?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_1)
                btnVolumeDown?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_1)
            }
            2 -> {
                btnVolumeUp?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_2)
                btnMute?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_2)
                btnVolumeDown?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_2)
            }
            3 -> {
                btnVolumeUp?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_3)
                btnMute?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_3)
                btnVolumeDown?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_3)
            }
            4 -> {
                btnVolumeUp?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_4)
                btnMute?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_4)
                btnVolumeDown?.background = ContextCompat.getDrawable(this, R.drawable.button_shape_4)
            }
        }
    }

    private fun dialogTheme() {
        // Declared before the listeners so they can cancel the dialog; it is assigned before
        // show(), so by the time a click can happen it is no longer null.
        var alertDialog: AlertDialog? = null
        val vi = LayoutInflater.from(this)
        val view = vi.inflate(R.layout.dialog_theme, null)
        val builder = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        builder.setView(view)

        val vTheme1 = view.findViewById<View>(R.id.vTheme1)
        vTheme1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                TheApp.theme = 1
                checkTheme()
                resetAdapter()
                alertDialog?.cancel()
            }
        })

        val vTheme2 = view.findViewById<View>(R.id.vTheme2)
        vTheme2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                TheApp.theme = 2
                checkTheme()
                resetAdapter()
                alertDialog?.cancel()
            }
        })

        val vTheme3 = view.findViewById<View>(R.id.vTheme3)
        vTheme3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                TheApp.theme = 3
                checkTheme()
                resetAdapter()
                alertDialog?.cancel()
            }
        })

        val vTheme4 = view.findViewById<View>(R.id.vTheme4)
        vTheme4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                TheApp.theme = 4
                checkTheme()
                resetAdapter()
                alertDialog?.cancel()
            }
        })

        alertDialog = builder.create()
        alertDialog!!.setTitle("Выберите тему:")
        alertDialog.show()
    }

    /**
     * A device without Bluetooth gets a toast. Otherwise each bonded device is added to two
     * parallel lists, the "name\naddress" label and the bare address, so the tapped index picks
     * the matching address for establishConnection.
     */
    private fun selectBTDevice() {
        val ba = BluetoothAdapter.getDefaultAdapter()
        if (ba == null) {
            Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show()
        } else {
            val pairedDevices = ba.bondedDevices
            val pairedDeviceStrings = ArrayList<String>()

            val vals = ArrayList<String>()
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    pairedDeviceStrings.add(device.getName() + "\n" + device.getAddress())
                    vals.add(device.getAddress())
                }
            }
            val builder = AlertDialog.Builder(this)

            builder.setItems(pairedDeviceStrings.toTypedArray<CharSequence>()) { dialog, which ->
                dialog.dismiss()
                Toast.makeText(this@MainActivityObsolete, "Selected " + pairedDeviceStrings[which] + " [" + vals[which] + "]", Toast.LENGTH_LONG).show()
                establishConnection(vals[which])
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Saves the address where startODB reads it, shows a cancelable progress dialog hidden after
     * 5000 ms whatever the outcome, and sends the restart action to the gateway service.
     */
    private fun establishConnection(device: CharSequence) {

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.edit().putString("bluetooth_list_preference", device.toString()).apply()

        progressDialog = ProgressDialog(this, R.style.AlertDialogCustom)
        progressDialog!!.setCancelable(true)
        progressDialog!!.setMessage("Connecting to $device...")
        progressDialog!!.show()

        val mPostTask = Runnable { progressDialog?.hide() }
        val mHandler = Handler()
        mHandler.postDelayed(mPostTask, 5000)
        val serviceIntent = Intent(this, ObdGatewayService::class.java)
        serviceIntent.action = "ru.zenmerel.cardashboard.io.ACTION_RESTART"
        startService(serviceIntent)
    }

    /**
     * Only in km mode: 20 m/s gives 72 km/h, above 60, so the limit icon shows; 16.6 m/s gives
     * 59.76, truncated to 59, so it hides. In the other mode the icon is left as it was.
     */
    override fun onMyLocationReceived(location: Location) {
        if (TheApp.km) {
            val ivLimit = findViewById<ImageView>(R.id.ivLimit)
            // speed in m/s converted to km/h
            ivLimit.visibility = if ((location.speed * 3600 / 1000).toInt() > 60) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Reads pages on every call, so the pager follows the list's current contents; titles are
     * 1-based, "OBJECT 1" to "OBJECT 3".
     */
    inner class PagesAdapter
        (fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return pages!![position]
        }

        override fun getCount(): Int {
            return pages!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return "OBJECT " + (position + 1)
        }
    }

    override fun onRangeUpdated(range: Float) {
        Log.d(TAG, "onRangeUpdated: $range")
        val tvRange = findViewById(R.id.tvRange) as TextView
        // range is the day's mileage in km or miles already; the fraction is dropped.
        tvRange.text = range.toInt().toString()
        // The unit label follows TheApp.km, so it matches the unit the range is given in.
        val tvMetrics = findViewById(R.id.tvMetrics) as TextView
        tvMetrics.text = if (TheApp.km) getString(R.string.km) else getString(R.string.ml)
    }

    fun startGoogleNow() {
        // Launches whichever assistant handles the ASSIST action.
        val googleNowIntent = Intent("android.intent.action.ASSIST")
        startActivity(googleNowIntent)
    }

    /**
     * super is not called, so Back never finishes this activity; it hands the user to another
     * launcher through chooseLauncher.
     */
    override fun onBackPressed() {
        chooseLauncher(this)
    }
}
