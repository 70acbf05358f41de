/*
 * Main dashboard screen that opens the feature screens from a set of animated cards and manages
 * the OBD connection. On creation it reads the saved connection type and either asks the user to
 * choose Bluetooth or WiFi or starts the connection. The status receiver is registered in onResume
 * and unregistered in onPause, and while registered it reports to onStatusReceived, which switches
 * the progress panel and restart button between connecting, running, stopped and error states. On
 * SERVICE_STARTED an available-PIDs command is queued, and its answer comes back through onResult,
 * which may offer a list of ECUs. onResume also applies the background image and shows or hides
 * the ad banner according to the purchase-history result.
 */
package ru.zenmerel.dacarpro.activities

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.kobakei.ratethisapp.RateThisApp

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.AbstractGatewayService
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.libextension.obd.commands.protocol.AvailablePidsCommand_01_20
import ru.zenmerel.dacarpro.receivers.ODBServiceStatusReceiver

class MainActivity : BaseActivity(), ODBServiceStatusReceiver.IOBDStatusListener {
    /**
     * Set by the first back press and cleared by a runnable posted 2000 ms later, so only a second
     * press inside that window exits.
     */
    private var doubleBackToExitPressedOnce: Boolean = false
    private val TAG = "MainActivity"
    /**
     * Both fields are set only by the serviceConn callbacks; doUnbindService checks isServiceBound
     * before it dereferences service.
     */
    private var isServiceBound: Boolean = false
    private var service: AbstractGatewayService? = null

    internal var preferences: SharedPreferences? = null
    internal var mBtAdapter: BluetoothAdapter? = null
    lateinit var mAdView: AdView

    /**
     * Set on SERVICE_ERROR so that a SERVICE_STOPPED arriving afterwards keeps the error message
     * and button instead of replacing them; establishConnection clears it.
     */
    var ignoreStop: Boolean = false

    /**
     * Dismissed, if present, when the PIDS result, a stop or an error arrives.
     */
    var progressDialog: ProgressDialog? = null

    override fun onNotSupported(cmdId: String?) {
        Log.d(TAG, "onNotSupported($cmdId)")
    }

    /**
     * Only the PIDS_01_20 id is handled. Its formatted result is split on ';' with trailing empty
     * pieces dropped, e.g. "7E8A;7E9B;" gives two entries and a dialog listing "ECU Engine:
     * 0x7E8A" and "ECU transmission: 0x7E9B". A single entry shows no dialog. A null
     * formattedResult throws at !!, and the catch block only prints the exception.
     */
    override fun onResult(cmdId: String?, cmdResult: String?, formattedResult: String?, cmdResultUnit: String?) {
        Log.d(TAG, "AvailablePidsCommand_01_20: $cmdId $formattedResult")

        if (cmdId == "PIDS_01_20") {
            Log.d(TAG, "AvailablePidsCommand_01_20: $cmdResult $formattedResult")

            if (progressDialog != null)
                progressDialog?.dismiss()

            try {
                val ecus = formattedResult?.split(Regex(";"))?.dropLastWhile { it.isEmpty() }?.toTypedArray()!!
                if (ecus.size > 1) {
                    val ecusDialogue: MutableList<String> = ArrayList()
                    for (e in ecus) {
                        // Entries starting with 7E8 or 01 are labelled engine; every other entry
                        // is labelled transmission.
                        if (e.startsWith("7E8") || e.startsWith("01")) {
                            ecusDialogue.add("ECU Engine: 0x$e")
                        } else {
                            ecusDialogue.add("ECU transmission: 0x$e")
                        }
                    }
                    val builder = AlertDialog.Builder(this)
                    // ecusDialogue is built in the same order as ecus, so the clicked index
                    // selects the matching raw ECU string.
                    builder.setItems(ecusDialogue.toTypedArray(), DialogInterface.OnClickListener { dialog, which -> selectEcu(ecus[which]) } )
                    builder.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Opens EbuActivity with the isPurchased flag only while modeEbu is true; otherwise a
     * selection does nothing. SERVICE_STARTED resets modeEbu to false.
     */
    private fun selectEcu(ecu: CharSequence){
        if(modeEbu){
            val intent = Intent(this, EbuActivity::class.java)
            intent.putExtra("isPurchased", isPurchased)
            startActivity(intent)
        }
    }

    internal var mOdbServiceStatusReceiver: ODBServiceStatusReceiver? = null

    private fun hideProgress() {
        llProgress.visibility = View.GONE
    }

    internal var isServiceRunning = false

    /**
     * Statuses are broadcast action strings; any value not matched below is ignored.
     */
    override fun onStatusReceived(status: String?) {
        when (status) {
            "ru.zenmerel.cardashboard.io.SERVICE_STOPPED" -> {
                if (!ignoreStop) {
                    isServiceRunning = false
                    tvConnectionStatus.text = getString(R.string.connection_stopped)
                    btnConnect.visibility = View.VISIBLE
                    btnConnect.text = getString(R.string.restart)
                    btnConnect.setOnClickListener { establishConnection() }
                    progressBar.visibility = View.INVISIBLE
                    // The panel stays visible with the spinner hidden so the status text and the
                    // restart button remain on screen.
                    llProgress.visibility = View.VISIBLE
                }
                Log.d(TAG, "Service stopped")
                if (progressDialog != null)
                    progressDialog?.dismiss()
            }

            "ru.zenmerel.cardashboard.io.SERVICE_STARTED" -> {
                Log.d(TAG, "Service started")
                isServiceRunning = true
                hideProgress()
                modeEbu = false
                // The command is queued by class name; its answer returns through onResult with id
                // PIDS_01_20.
                Utils.addCommand(this, AvailablePidsCommand_01_20::class.java.name)
            }
            "ru.zenmerel.cardashboard.io.SERVICE_ERROR" -> {
                ignoreStop = true
                tvConnectionStatus.text = getString(R.string.connection_error)
                progressBar.visibility = View.INVISIBLE
                btnConnect.visibility = View.VISIBLE
                btnConnect.text = getString(R.string.restart)
                btnConnect.setOnClickListener { establishConnection() }
                isServiceRunning = false
                Log.d(TAG, "Service error")
                Toast.makeText(this, "Error establishing connection", Toast.LENGTH_LONG).show()
                if (progressDialog != null)
                    progressDialog?.dismiss()
            }
        }
    }

    /**
     * Emptied by mQueueCommands whenever the service's command queue is found empty.
     */
    var commandResult: MutableMap<String, String> = HashMap()
    internal var modeEbu = false
    override fun onStatUpdated() {

    }

    internal var isPurchased : Boolean = false

    /**
     * preferences and the receiver are created before checkSettings, which reads preferences.
     * llProgress is hidden first, and establishConnection may show it again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        mOdbServiceStatusReceiver = ODBServiceStatusReceiver(this)


        mAdView = findViewById(R.id.adView)

        // Drive, systems, additional and settings animate before their screen opens; statistics
        // and diagnostics open without animation.
        drive.setOnClickListener {
            animateCardOnPress(drive)
            startActivity<DriveActivity>()
        }

        systems.setOnClickListener {
            animateCardOnPress(systems)
            startActivity<SystemsActivity>()
        }

        statistics.setOnClickListener {
            startActivity<StatisticsActivity>()
        }

        diagnostics.setOnClickListener {
            startActivity<DiagnosticActivity>()
        }

        additional.setOnClickListener {
            animateCardOnPress(additional, end = -10F)
            startActivity<ExtensionsNewActivity>()
        }

        settings.setOnClickListener {
            animateCardOnPress(settings, end = -10F)
            startActivity<SettingsActivity>()
        }

        // Resting tilt for each card over 300 ms: left cards rotate to 10 and right cards to -10,
        // which are the end values animateCardOnPress uses, so a press returns each card to this
        // pose.
        drive.animate().rotationY(10F).translationXBy(0F).setDuration(300).start()
        driveLogo.animate().rotationY(10F).translationXBy(10F).setDuration(300).start()

        systems.animate().rotationY(10F).translationXBy(15F).scaleX(0.9F).scaleY(0.9F).setDuration(300).start()
        systemsLogo.animate().rotationY(10F).translationXBy(10F).setDuration(300).start()

        statistics.animate().scaleX(0.85F).scaleY(0.85F).setDuration(300).start()
        diagnostics.animate().scaleX(0.85F).scaleY(0.85F).setDuration(300).start()

        additional.animate().rotationY(-10F).translationXBy(-10F).scaleX(0.9F).scaleY(0.9F).setDuration(300).start()
        additionalLogo.animate().rotationY(-10F).translationXBy(-10F).setDuration(300).start()

        settings.animate().rotationY(-10F).setDuration(300).start()
        settingsLogo.animate().rotationY(-10F).translationXBy(-10F).setDuration(300).start()

        llProgress.visibility = View.GONE

        mBtAdapter = BluetoothAdapter.getDefaultAdapter()

        checkSettings()

        (application as TheApp).queryPurchaseDetails()

        val config = RateThisApp.Config(3, 3)
        RateThisApp.init(config)
        RateThisApp.onCreate(this)

        RateThisApp.showRateDialogIfNeeded(this)

    }

    /**
     * The application's onDestroy runs before the activity's own teardown.
     */
    override fun onDestroy() {
        (application as TheApp).onDestroy()
        super.onDestroy()
    }

    /**
     * Does nothing if the service is already running. A missing or empty connection_type_selector
     * opens the chooser; any stored value goes straight to a connection attempt.
     */
    private fun checkSettings() {
        if (!isServiceRunning) {
            if (preferences!!.getString("connection_type_selector", "") == "") {
                showConnectionTypeSelector()
            } else {
                establishConnection()
            }
        }

    }

    /**
     * The dialog stays open when an adapter exists but is disabled. With no adapter the check
     * passes, "Bluetooth" is still saved, and selectBTDevice shows the not-supported toast.
     */
    private fun showConnectionTypeSelector() {
        val dialog = Dialog(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
        dialog.setContentView(R.layout.dialog_connection)
        val blueTooth = dialog.findViewById(R.id.bluetoothButton) as ImageView
        blueTooth.setOnClickListener {
            if(mBtAdapter != null && !mBtAdapter!!.isEnabled) {
                Toast.makeText(this, R.string.not_supported_bt_or_not_enabled, Toast.LENGTH_LONG).show()
            }
            else{
                selectBTDevice()
                dialog.dismiss()
                preferences!!.edit().putString("connection_type_selector", "Bluetooth").apply()
            }
        }
        val wifi = dialog.findViewById(R.id.wifiButton) as ImageView
        wifi.setOnClickListener {
            preferences!!.edit().putString("connection_type_selector", "WiFi").apply()
            if (preferences!!.getString("ip_addr", "127.0.0.1") == "127.0.0.1")
                startActivity<SettingsActivity>()
            else
                establishConnection()
            dialog.dismiss()
        }
        val  window = dialog.window!!
        // Fixes the dialog width at 255 dp converted to pixels; the height wraps its content.
        window.setLayout(DiagnosticActivityObsolete.convertDpToPixel(255f, this).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * pairedDeviceStrings (name plus address) and vals (address only) are parallel lists, so the
     * clicked index yields the address stored under bluetooth_list_preference before connecting.
     * With no bonded devices the dialog has no items.
     */
    private fun selectBTDevice() {
        if (mBtAdapter == null) {
            Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show()
        } else {
            val pairedDevices = mBtAdapter!!.bondedDevices
            val pairedDeviceStrings = ArrayList<String>()
            val vals = ArrayList<String>()
            if (pairedDevices.size != 0) {
                for (device in pairedDevices) {
                    pairedDeviceStrings.add(device.name + "\n" + device.address)
                    vals.add(device.address)
                }
            }

            val builder = AlertDialog.Builder(this)
            builder.setItems(pairedDeviceStrings.toTypedArray(), DialogInterface.OnClickListener { dialog, which ->

                dialog.dismiss()
                Toast.makeText(this, "Selected " + pairedDeviceStrings[which] + " [" + vals[which] + "]", Toast.LENGTH_LONG).show()
                preferences!!.edit().putString("bluetooth_list_preference", vals[which]).apply()
                establishConnection() })
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Clears ignoreStop so a later plain stop shows the restart state again, then shows the
     * spinner and starts the service; progress arrives as status broadcasts.
     */
    private fun establishConnection() {
        ignoreStop = false
        tvConnectionStatus.text = getString(R.string.connecting_to_obd)
        btnConnect.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        llProgress.visibility = View.VISIBLE
        Utils.startOBD(this)
    }

    /**
     * Balances the registration in onResume; statuses sent while paused are not received here.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(mOdbServiceStatusReceiver)
    }

    private fun setupBackground() {
        val img = SQLManager().getBackgroundImage(this)
        if (img.isEmpty()) {
            findViewById<ImageView>(R.id.background).setImageResource(R.drawable.background)
        } else {
            try {
                if (img.startsWith("content://")) {
                    findViewById<ImageView>(R.id.background).setImageURI(Uri.parse(img))
                } else {
                    val path = Utils.getBackgroundsFolder() + img
                    val file = File(path)
                    if (file.exists()) {
                        findViewById<ImageView>(R.id.background).setImageURI(Uri.fromFile(file))
                    } else {
                        findViewById<ImageView>(R.id.background).setImageResource(R.drawable.background)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter)

        setupBackground()

        (application as TheApp).queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
            override fun onComplete(result: Boolean) {
                if (!result) {
                    MobileAds.initialize(this@MainActivity, "ca-app-pub-0000000000000000~0000000000")
                    // Gets ad for banner
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                } else {
                    mAdView.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Runs two 200 ms steps one after the other: rotationY moves from its current value to start,
     * then to end. For the drive card at rest this is 10 to 0 to 10, about 400 ms in total.
     */
    private fun animateCardOnPress(v: View, start: Float = 0F, end: Float = 10F) {
        val animator = ObjectAnimator.ofFloat(v, "rotationY", start)
        animator.duration = 200
        val animator2 = ObjectAnimator.ofFloat(v, "rotationY", end)
        animator2.duration = 200
        val animatorSet = AnimatorSet()
        animatorSet.play(animator2).after(animator)
        animatorSet.start()
    }

    /**
     * On connect it takes the service from the binder, gives it this activity as context and
     * starts it; an IOException from startService unbinds again.
     */
    private val serviceConn = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            Log.d(TAG, className.toString() + " service is bound")
            isServiceBound = true
            service = (binder as AbstractGatewayService.AbstractGatewayServiceBinder).getService()
            service!!.setContext(this@MainActivity)
            Log.d(TAG, "Starting live data")
            try {
                service!!.startService()
            } catch (ioe: IOException) {
                Log.e(TAG, "Failure Starting live data")
                doUnbindService()
            }

        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.d(TAG, className.toString() + " service is unbound")
            isServiceBound = false
        }
    }

    /**
     * A running service is stopped before unbinding, and isServiceBound is reset so repeated calls
     * do nothing.
     */
    private fun doUnbindService() {
        if (isServiceBound) {
            if (service!!.isRunning) {
                service!!.stopService()
            }
            Log.d(TAG, "Unbinding OBD service..")
            unbindService(serviceConn)
            isServiceBound = false
        }
    }

    /**
     * Every 500 ms it clears commandResult if the service is running with an empty queue. It
     * reposts itself on each run whatever the outcome, through a new Handler on the calling
     * thread's looper.
     */
    private val mQueueCommands = object : Runnable {
        override fun run() {
            if (service != null && service!!.isRunning)
                if (service!!.queueEmpty()) {
                    commandResult.clear()
                }
            // run again in period
            Handler().postDelayed(this, 500L)
        }
    }

    /**
     * The first press only shows a toast and arms the flag; the real back action needs a second
     * press within 2000 ms.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        doubleBackToExitPressedOnce = true
        toast(getString(R.string.back_press_again))

        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }
}
