/*
 * Builds and runs the app's settings screen on top of the legacy preference framework. onCreate
 * inflates the preference XML, fills the paired Bluetooth device list and the OBD protocol list,
 * sets each summary from its stored value, and attaches listeners that open dialogs or restart the
 * gateway service. All values live in the default SharedPreferences held in `preferences`, which
 * every listener and dialog dereferences, so onCreate must have run first. Any change that affects
 * the live link goes through restartConnection, which sends a restart action to ObdGatewayService.
 * onResume checks purchase history and either loads the banner ad made in onCreate or hides it.
 */
package ru.zenmerel.dacarpro.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import ru.zenmerel.dacarpro.R
import ru.zenmerel.dacarpro.TheApp
import ru.zenmerel.dacarpro.Utils
import ru.zenmerel.dacarpro.data.SQLManager
import ru.zenmerel.dacarpro.io.ObdGatewayService
import ru.zenmerel.dacarpro.libextension.obd.enums.ObdProtocols

class SettingsActivity : PreferenceActivity() {


  /**
   * Created and attached in onCreate, then loaded or hidden in onResume; onResume always follows
   * onCreate, so the lateinit is set by then.
   */
  lateinit var mAdView: AdView

  /**
   * Assigned once in onCreate and then used with !! everywhere, so no method here may run before
   * onCreate.
   */
  var preferences: SharedPreferences? = null
  /**
   * ListPreference whose entries show "name\naddress" and whose entry values hold the bare
   * addresses, kept parallel by index.
   */
  private lateinit var listBtDevices: ListPreference

  /**
   * Null when the device has no Bluetooth hardware; every Bluetooth path in this class checks it
   * before use.
   */
  private var mBtAdapter: BluetoothAdapter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    addPreferencesFromResource(R.xml.preferences)
    preferences = PreferenceManager.getDefaultSharedPreferences(this)
    // getDefaultAdapter returns null on hardware without Bluetooth, which leaves the device list
    // empty further down.
    mBtAdapter = BluetoothAdapter.getDefaultAdapter()

    // Get Bluetooth devices
    val pairedDeviceStrings = arrayListOf<CharSequence>()
    val vals = arrayListOf<CharSequence>()

    // Connection type selector
    val typeSelector = findPreference(CONNECTION_TYPE_SELECTOR)
    // The summary shows the stored connection type, or this default text when no type has been
    // saved yet.
    typeSelector.summary = preferences!!.getString(CONNECTION_TYPE_SELECTOR, "-Bluetooth")
    // The running OBD session is stopped before the chooser opens; the chooser then restarts it
    // through a device pick or the Wi-Fi choice. Returning true marks the click as handled.
    typeSelector.setOnPreferenceClickListener {
      Utils.stopOBD(this)
      showConnectionTypeSelector()
      return@setOnPreferenceClickListener true
    }

    listBtDevices = findPreference(BLUETOOTH_LIST_KEY) as ListPreference
    // Shows the stored device address, or the generic list label when nothing has been picked.
    listBtDevices.summary = preferences!!.getString(BLUETOOTH_LIST_KEY, getString(R.string.bluetooth_list))

    // Without an adapter the user gets a long toast, but execution goes on so the rest of the
    // screen is still built.
    if (mBtAdapter == null) {
      listBtDevices.entries = pairedDeviceStrings.toTypedArray()
      listBtDevices.entryValues = vals.toTypedArray()
      Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show()

    }
    // These one-element placeholders are replaced once the paired devices have been read below.
    listBtDevices.entries = Array<CharSequence?>(1){null}
    listBtDevices.entryValues = Array<CharSequence?>(1){null}
    // The listener's return value comes from selectBt, which also shows a toast when the adapter
    // is switched off.
    listBtDevices.setOnPreferenceClickListener { selectBt(it) }

    // The safe call yields null when there is no adapter, so the loop is skipped and both lists
    // stay empty.
    val pairedDevices = mBtAdapter?.bondedDevices
    if (pairedDevices != null) {
      if (pairedDevices.size > 0) {
        for (device in pairedDevices) {
          // Each label and its address are added together, so index n in the entries always
          // matches index n in the values.
          pairedDeviceStrings.add(device.name + "\n" + device.address)
          vals.add(device.address)
        }
      }
    }

    listBtDevices.entries = pairedDeviceStrings.toTypedArray()
    listBtDevices.entryValues = vals.toTypedArray()

    // Populate preferences
    val entryValues = ArrayList<CharSequence>()
    // Every ObdProtocols constant name serves as both the label and the stored value, so the saved
    // preference is an enum constant name.
    var protocol : ObdProtocols
    var i = 0
    while (i < ObdProtocols.values().size) {
      protocol = ObdProtocols.values()[i]
      entryValues.add(protocol.name)
      i++
    }

    // Show the selected OBD protocol in the summary
    val protocolPreference = findPreference(PROTOCOL_LIST_KEY) as ListPreference
    // If no protocol has been stored yet, the value is null and string concatenation renders it as
    // the text "null".
    protocolPreference.summary =
        getString(R.string.select_obd_protocol_to_use) + " : " + protocolPreference.value

    // Set up listener for protocol list preference
    protocolPreference.entries = entryValues.toTypedArray()
    protocolPreference.entryValues = entryValues.toTypedArray()
    // The summary is rebuilt from the incoming value; returning true lets the preference persist
    // it.
    protocolPreference.setOnPreferenceChangeListener { pref, newValue ->
      pref.summary = getString(R.string.select_obd_protocol_to_use) + " : " + newValue
      true
    }

    findPreference(PREF_FUEL_TYPE)


    val ip_addr = findPreference(IP_ADDRESS)
    // A changed address only triggers a restart when the stored connection type is exactly "WiFi";
    // in Bluetooth mode it is just saved.
    ip_addr.setOnPreferenceChangeListener { _, _ ->
      if (preferences!!.getString(CONNECTION_TYPE_SELECTOR, "Bluetooth") == "WiFi") restartConnection()
      return@setOnPreferenceChangeListener true
    }

    val port = findPreference(IP_PORT)
    // Same rule as the address: a port change restarts the service only in Wi-Fi mode.
    port.setOnPreferenceChangeListener { _, _ ->
      if (preferences!!.getString(CONNECTION_TYPE_SELECTOR, "Bluetooth") == "WiFi") restartConnection()
      return@setOnPreferenceChangeListener true
    }

    // Opens the built-in image catalog screen as a separate activity.
    findPreference("pref_select_image_from_catalog").setOnPreferenceClickListener{
      startActivity(Intent(this, CustomThemeActivity::class.java))
      true
    }

    // Starts image picking; onActivityResult stores the result for the IMAGE_SELECT request code.
    findPreference("pref_select_image").setOnPreferenceClickListener {
      Utils.selectImage(this)
      true
    }
    // Delegates to Utils.rateApp with this activity as context.
    findPreference("pref_rate").setOnPreferenceClickListener {
      Utils.rateApp(this)
      true
    }
    // Only a Boolean value is accepted and mirrored into TheApp.km for immediate use; returning
    // false for anything else stops the preference from saving it.
    findPreference("pref_metric_system").setOnPreferenceChangeListener{ _, newValue ->
      if (newValue is Boolean) {
        TheApp.km = newValue
        return@setOnPreferenceChangeListener true
      }
      else {
        return@setOnPreferenceChangeListener false
      }
    }


        // Show the selected font size in the summary
        val fontSize = preferences!!.getString(PREF_FONT_SIZE, "0")

        val prefFontSize = findPreference(PREF_FONT_SIZE) as ListPreference
        prefFontSize.summary = resources.getStringArray(R.array.font_sizes_names)[fontSize.toInt()]
        // Reads the same array again so the summary follows the newly chosen index.
        prefFontSize.setOnPreferenceChangeListener { pref, newValue ->
            pref.summary = resources.getStringArray(R.array.font_sizes_names)[newValue.toString().toInt()]
            true
        }

        (findPreference(PREF_NO_AD) as Preference).setOnPreferenceClickListener {
            (application as TheApp).queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
                override fun onComplete(result: Boolean) {
                    if (!result)
                        (application as TheApp).showSubscriptions(this@SettingsActivity)
                }
            })
            true
        }

        // Show the saved OBD init commands in the summary
        val commandStr = preferences!!.getString(OBD_INIT_COMMANDS, "")
        val obdInitCommandsPref = findPreference(OBD_INIT_COMMANDS)
        obdInitCommandsPref.summary = commandStr
        obdInitCommandsPref.setOnPreferenceClickListener {
            showInitOBDCommandDialog()
            return@setOnPreferenceClickListener true
        }

        // Show the oil change reminder range in the summary
        val rangeVal = preferences!!.getFloat(RANGE_OIL, 0.0f)
        val oilReminderPref = findPreference(PREF_OIL_REMINDER)
        oilReminderPref.summary = if (rangeVal > 0f) getString(R.string.after, rangeVal) else getString(
            R.string.never)
        oilReminderPref.setOnPreferenceClickListener {
            showOilReminderDialog()
            return@setOnPreferenceClickListener true
        }

        // Set up listener for map type preference
        val mapTypeVal = preferences!!.getString(PREF_MAP_TYPE, "0")
        val mapTypePref = findPreference(PREF_MAP_TYPE)
        mapTypePref.summary = resources.getStringArray(R.array.map_type_names)[mapTypeVal.toInt()]
        mapTypePref.setOnPreferenceChangeListener { pref, value ->
            pref.summary = resources.getStringArray(R.array.map_type_names)[value.toString().toInt()]
            true
        }

        // The fuel consumption method is also an index into a name array; unlike map type,
        // changing it restarts the connection so the service picks up the new method.
        val fcrMethod = preferences!!.getString(PREF_FCR_METHOD, "0")
        val fcrMethodPref = findPreference(PREF_FCR_METHOD)
        fcrMethodPref.summary = resources.getStringArray(R.array.fcr_methods_names)[fcrMethod.toInt()]
        fcrMethodPref.setOnPreferenceChangeListener { pref, value ->
            pref.summary = resources.getStringArray(R.array.fcr_methods_names)[value.toString().toInt()]
            restartConnection()
            true
        }

        // Create a new banner ad
        mAdView = AdView(this)
        mAdView.adSize = AdSize.BANNER
        mAdView.adUnitId ="ca-app-pub-0000000000000000/0000000000"

        // If the list has no parent or it is not a ViewGroup, the failure is only printed and the
        // screen shows no banner.
        try {
            (((findViewById<View>(android.R.id.list)).parent) as ViewGroup).addView(mAdView, 0)
        } catch (e: Exception){
            e.printStackTrace()
        }

        // Callers can open this screen with the "oil_reminder" extra set to true to land directly
        // in the reminder dialog.
        if (intent.getBooleanExtra("oil_reminder", false))
            showOilReminderDialog()
    }

  override fun onResume() {
    super.onResume()
    (application as TheApp).queryPurchaseHistoryAsync(object : TheApp.BillingOperationCallback {
      override fun onComplete(result: Boolean) {
        // No purchase found: the ads SDK is initialized and a fresh banner request is loaded into
        // the view attached in onCreate.
        if (!result) {

          MobileAds.initialize(this@SettingsActivity, "ca-app-pub-0000000000000000~0000000000")
          val adRequest = AdRequest.Builder().build()
          mAdView.loadAd(adRequest)
        } else
          mAdView.visibility = View.GONE
      }
    })
  }

  override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
    // Only successful results for Utils.IMAGE_SELECT are handled. The chosen image URI is stored as
    // text under the setting "back".
    if (resultCode == Activity.RESULT_OK && reqCode == Utils.IMAGE_SELECT) {
      val selectedImage = data!!.data
      if (selectedImage != null) {
        SQLManager().saveSetting("back", selectedImage.toString(), this)
      }
    }
  }

  /**
   * Returns true only when an adapter exists and is enabled; a disabled adapter yields a toast and
   * false, and a missing adapter yields false silently.
   */
  private fun selectBt(p: Preference): Boolean {
    var result = false
    if (mBtAdapter != null) {
      result = if (!mBtAdapter!!.isEnabled) {
        Toast.makeText(this, R.string.not_supported_bt_or_not_enabled, Toast.LENGTH_LONG).show()
        false
      } else {
        true
      }

    }
    return result
  }

  /**
   * Shows a custom two-button chooser and stores either "Bluetooth" or "WiFi" under
   * CONNECTION_TYPE_SELECTOR, updating the summary to match.
   */
  private fun showConnectionTypeSelector() {
    val dialog = Dialog(this@SettingsActivity
        , R.style.Theme_AppCompat_Light_Dialog_Alert)
    dialog.setContentView(R.layout.dialog_connection)

    val blueTooth = dialog.findViewById<View>(R.id.bluetoothButton) as ImageView
    blueTooth.setOnClickListener {
      // An adapter that exists but is off keeps the dialog open with a toast; a missing adapter
      // still passes through, and selectBTDevice then reports that Bluetooth is not supported.
      if (mBtAdapter != null && !mBtAdapter!!.isEnabled) {
        Toast.makeText(this@SettingsActivity
            , R.string.not_supported_bt_or_not_enabled, Toast.LENGTH_LONG).show()
      } else {
        // The Bluetooth branch does not restart the service itself; the restart happens once a
        // device is picked in selectBTDevice.
        selectBTDevice()
        dialog.dismiss()
        preferences!!.edit().putString(CONNECTION_TYPE_SELECTOR, "Bluetooth").apply()
        findPreference(CONNECTION_TYPE_SELECTOR).summary = "Bluetooth"
      }
    }

    val wifi = dialog.findViewById<View>(R.id.wifiButton) as ImageView
    wifi.setOnClickListener {
      // Choosing Wi-Fi restarts right away, because the address and port are already stored as
      // separate preferences.
      dialog.dismiss()
        preferences!!.edit().putString(CONNECTION_TYPE_SELECTOR, "WiFi").apply()
        findPreference(CONNECTION_TYPE_SELECTOR).summary = "WiFi"
        restartConnection()
    }

    // The window width is fixed at 255 dp converted to pixels, and the height wraps the content;
    // this is set after setContentView and before show.
    dialog.window!!.setLayout(
        DiagnosticActivityObsolete.convertDpToPixel(255f, this@SettingsActivity)
            .toInt(),
        WindowManager.LayoutParams.WRAP_CONTENT
    )
    dialog.show()
  }  /**
   * Update preference on BT device selected
   *
   * @param device BT device
   */
  @SuppressLint("ApplySharedPref")
  private fun establishConnection(device: CharSequence) {
        // commit writes synchronously, so the new address is persisted before the restart request
        // is sent.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        prefs.edit().putString(BLUETOOTH_LIST_KEY, device.toString()).commit()
        restartConnection()
    }

    /**
     * Sends an explicit intent carrying the restart action; startService delivers it to the
     * service's onStartCommand, starting the service first if it is not running.
     */
    private fun restartConnection() {
        val serviceIntent = Intent(this, ObdGatewayService::class.java)
        serviceIntent.action = "ru.zenmerel.cardashboard.io.ACTION_RESTART"
        startService(serviceIntent)
    }

    /**
     * The caller always receives RESULT_OK when the user leaves with the back key, whether or not
     * anything changed.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

  /**
   * Lists paired devices in a plain item dialog. The labels and addresses sit in parallel lists,
   * so the tapped index `which` picks the matching address; with no bonded devices the dialog has
   * no items.
   */
  private fun selectBTDevice() {
    // Show list of paired devices
    if (mBtAdapter == null) {
      Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show()
    } else {
      // Get paired Bluetooth devices from Adapter
      val pairedDevices = mBtAdapter?.bondedDevices
      val pairedDeviceStrings = arrayListOf<CharSequence>()
      val vals = arrayListOf<CharSequence>()
      // The !! is reached only in the branch where the adapter is known to be non-null.
      if (pairedDevices!!.size != 0) {
        for (device in pairedDevices) {
          pairedDeviceStrings.add(device.name + "\n" + device.address)
          vals.add(device.address)
        }
      }
      val builder = AlertDialog.Builder(this@SettingsActivity)

      builder.setItems(pairedDeviceStrings.toTypedArray()
      ) { dialog, which ->
        dialog.dismiss()
        Toast.makeText(this@SettingsActivity, "Selected " + pairedDeviceStrings[which] + " [" + vals[which] + "]", Toast.LENGTH_LONG).show()
        // Saves the address, restarts the service, and then shows the "name\naddress" label as the
        // summary.
        establishConnection(vals[which])
        findPreference(BLUETOOTH_LIST_KEY).summary = pairedDeviceStrings[which]
      }
      builder.create().show()
    }
  }

  /**
   * Lets the user pick a preset init script by name or edit one by hand. Save stores the editor
   * text as it stands, Clear stores an empty string, and Close leaves the setting unchanged.
   */
  @SuppressLint("ClickableViewAccessibility")
    private fun showInitOBDCommandDialog() {
        // Falls back to an empty editor when no script has been saved.
        var commands = ""
        if(preferences != null)
          commands = preferences?.getString(OBD_INIT_COMMANDS, "")!!
        // Presets pair a display name with a newline-separated command script; the dialog only
        // copies the script text into the editor and never sends it.
        val commandList = ArrayList<Commands>()
      with (commandList) {
        add(Commands("Default", "ATSP5\nATAL\nATIB10\nATSH8110FC\nATST32\nATSW00"))
        add(Commands("Acteco BoschME788", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00"))
        add(Commands("Acteco BoschME797", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00"))
        add(Commands("BoschME73H4_ME73H4M", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Cherry Tiggo ABS", "ATSP3\nATAL\nATIB10\nATIIA30\nATSH686AF1\nATST10\nATSW00"))
        add(Commands("Citroen BOSCH EDC15", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATFI"))
        add(Commands("DieselBoschEDC15_CF3", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("DieselBoschEDC16_CF4", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Hyundai SantaFE", "ATSP6\nATAL\nATSH7E7\nATST10\nATAT0"))
        add(Commands("LADA Vesta, X-ray", """ATSP6
ATAL
ATSH7E0
ATCRA7E8
ATST32
ATSW00"""))
        add(Commands("LADA Granta", """ATSP6
ATAL
ATSH7E0
ATCRA7E8
ATST32
ATSW00"""))
        add(Commands("Pegeot 807", " ATSP5\nATAL\nATIB10\nATSH8110F1\nATFI\n3E"))
        add(Commands("Pegeot 307 2007", """ATH0
ATS0
ATAL
ATV0
ATSP6
ATSH6A8
ATCRA688
ATFCSH6A8
ATFCSD300040
ATFCSM1
81
10C0
ATDP"""))
        add(Commands("Ssang Yong 4WD TOD", " ATSP5\nATAL\nATIB10\nATSH8119F1\nATST32\nATSW00\nATFI"))
        add(Commands("Ssang Yong ESP ABS", "ATSP5\nATAL\nATIB10\nATSH8128F1\nATST32\nATSW00\nATFI"))
        add(Commands("Suzuki H27", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00\nATFI"))
        add(Commands("Suzuki JDM01", "ATTP5\nATAL\nATIB10\nATSH8101F1\nATST32\nATSW00\nATFI\nATSH8001F1"))
        add(Commands("Suzuki JDM CAN", "ATSP6\nATAL\nATSH7E0\nATST32\nATAT0"))
        add(Commands("Suzuki JDM KWP", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00\nATFI"))
        add(Commands("VAZ UAZ Bosch8", "ATSP5\nATAL\nATIB10\nATSH8122F1\nATST32\nATSW00\nATFI"))
        add(Commands("VAZ 2110 (Bosch M 1.5.4, Январь 5.1.х, VS5.1 R83)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("VAZ 2110 (Январь 7.2) 2107 Kalina Priora Niva", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("VAZ 2110 (Январь 5.1.х, )", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Mitsubishi MUT", "ATSP0\nATAL\nATIB10"))
        add(Commands("MK70 ABS", "atal\natsp4\natiia83\natsh8128f1\natst10\natsw00"))
        add(Commands("Nissan", "ATSP5\nATAL\nATIB10\nATSH8110FC\nATST32\nATSW00"))
        add(Commands("Opel KWP2000", "ATSP5\nATAL"))
        add(Commands("OPEL Vectra Simtec 56.5", "ATSP5\nATSH8111F1\nATSW00"))
        add(Commands("ABS Bosch8 VAZ UAZ", "ATSP5\nATAL\nATIB10\nATSH8122F1\nATST32\nATSW00\nATFI"))
        add(Commands("AlfaRomeo156_M155", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Citroen C5(X7) ME747", """ATH0
ATS0
ATAL
ATV0
ATSP6
ATSH6A8
ATCRA688
ATFCSH6A8
ATFCSD300020
ATFCSM1
81
10C0
ATDP"""))
        add(Commands("Cherry Tiggo (China market)", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00"))
        add(Commands("Chery Tiggo ABS", "ATSP3\nATAL\nATIB10\nATIIA30\nATSH686AF1\nATST10\nATSW00"))
        add(Commands("Chery M11 SRS", """ATSP6
ATAL
ATSH719
ATCRA709
1081"""))
        add(Commands("Chery M11 ABS Bosch", """ATSP6
ATAL
ATSH702
ATCRA712
1081"""))
        add(Commands("Chevrolet Lacetti, Aveo, Lanos", "ATSP5\nATAL\nATSH8111F1\nATWM8111F13E"))
        add(Commands("Chrysler Voyager V", "ATSP6\nATAL\nATSH7E0\nATST32\nATAT0"))
        add(Commands("Dodge Journey CAN", "ATSP6\nATAL\nATSH7E0\nATST32\nATAT0"))
        add(Commands("Fiat Albea, Marea", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Fiat Ducato", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Fiat PALIO/PALIO RST,RST2/PUNTO", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Ford Transit Diesel Can", "ATSP6\nATAL\nATSH7E0\nATST10\nATAT0"))
        add(Commands("Ford Fusion Duratec 16V Can", "ATSP6\nATAL\nATSH7E0\nATST10\nATAT0"))
        add(Commands("Ford Mondeo 2003 Duratorq", "ATR1\nATAT1\nATST32\nATAL\nATTP1\nATSHC410F5"))
        add(Commands("Great Wall Hover 4D20", "ATSP6\nATAL\nATSH7E0\nATST10\nATAT0"))
        add(Commands("Hover with OBD2 MILs", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00"))
        add(Commands("Hyundai Accent Verna", "ATSP6\nATAL\nATSH7E7\nATST10\nATAT0"))
        add(Commands("Hyundai Tucson TL Nu 2.0MPI", """ATL0
ATH0
ATR1
ATST32
ATS0
ATCAF1
ATTP6
ATAT0
ATAL
ATSH7E0
1090"""))
        add(Commands("Hyundai TPMS CAN (Elantra, Creta)", "ATSP6\nATSH7A0\nATCRA7A8"))
        add(Commands("Hyundai SRS CAN (Creta)", """ATTP6
ATAL
ATSH7D2
ATCRA7DA
ATST10
1003"""))
        add(Commands("Hyundai SantaFE", "ATSP6\nATAL\nATSH7E7\nATST10\nATAT0"))
        add(Commands("Hyundai G4FG AD 1.6 MPI Elantra, Creta", """ATL0
ATH0
ATR1
ATST32
ATS0
ATCAF1
ATTP6
ATAT0
ATAL
ATSH7E0
1003"""))
        add(Commands("Hyundai G4FC Solaris", "ATSP6\nATAL\nATSH7E0\nATST10\nATAT0"))
        add(Commands("Hyundai_G4EE", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST10\nATSW00"))
        add(Commands("Hyundai_G4EC (Getz, Matrix, Accent)", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST10\nATSW00"))
        add(Commands("Hyundai D4CB CAN", "ATSP6\nATAL\nATSH7E7\nATST10\nATAT0"))
        add(Commands("KIA Ceed", "ATSP6\nATSH7D6\nATCRA7DE\n1090"))
        add(Commands("KIA Rio 2003-2005", "ATSP3\nATAL\nATIIA33\nATIB10\nATSH686AF1\nATST32\nATSW00"))
        add(Commands("KIA Sorento 2.5CRDI 2004 AT", "ATSP5\nATIB10\nATSH8118f1\nATST10\nATSW00"))
        add(Commands("Mercedes Benz A-Class W169 ESP", """ATSP6
ATSH784
ATFCSH784
ATFCSD300810
ATFCSM1
ATCRA785
3E01
1081"""))
        add(Commands("Mercedes Benz Sprinter 651.955", "ATAL\nATSP6\nATSH7E0\nATCRA7E8"))
        add(Commands("MB C-Class W203 646.962", "ATSP5\nATAL\nATIB10\nATSH8112F1\nATST32\nATSW00\nATFI"))
        add(Commands("MB Sprinter906 651.955 CAN", "ATAL\nATSP6\nATSH7E0\nATCRA7E8"))
        add(Commands("Mitsubishi iMiEV", "ATSP6\nATFCSD300040"))
        add(Commands("Opel Mokka AT", """ATL0
ATH0
ATR1
ATST32
ATS0
ATCAF1
ATTP6
ATAT0
ATAL
ATSH7E0
1003"""))
        add(Commands("Opel Vectra B X16XEL", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00"))
        add(Commands("Opel Zafira A X18XE1", "ATSP5\nATAL\nATIB10\nATSH8111F1\nATST32\nATSW00"))
        add(Commands("Peugeot 308 2011 1.6  MEV17 ", """ATH0
ATS0
ATAL
ATV0
ATSP6
ATSH6A8
ATCRA688
ATFCSH6A8
ATFCSD300020
ATFCSM1
81
10C0
ATDP"""))
        add(Commands("Renault Trafic II diesel", """ATSP5
ATIB10
ATKW0
ATSW32
ATWM817af13e
ATSH817af1
ATFI
10C0"""))
        add(Commands("Renault Megane Scenic gazoline", """ATSP5
ATIB10
ATKW0
ATSW32
ATWM817af13e
ATSH817af1
ATFI
10C0"""))
        add(Commands("Renault Scenic RX4 diesel", """ATSP5
ATIB10
ATKW0
ATSW32
ATWM817af13e
ATSH817af1
ATFI
10C0"""))
        add(Commands("Sirius D42 (Chevrolet Lacetti 1.6 2007, Spark, Aveo, Tacuma, Daewoo Nexia (1.6 Euro3)", """ATSP5
ATAL
ATIB10
ATSH8211f1
ATST32
ATSW00
ATFI
2101
2103
5c2cf00101010c010102010c200103010b010104010b080105010b090106050b11010b020602010d010506010e010507010f0204020111020406011302041201150204160117040301011b010307011c010107011d010108011e010b02
21F0"""))
        add(Commands("Siemens ACR167 KWP", "ATSP5\nATSH8111F1\n81"))
        add(Commands("Sagem2000 Citroen", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATFI\n3E"))
        add(Commands("SsangYong 4WD", "ATSP5\nATAL\nATIB10\nATSH8119F1\nATST32\nATSW00\nATFI"))
        add(Commands("SsangYong ESP ABS", "ATSP5\nATAL\nATIB10\nATSH8128F1\nATST32\nATSW00\nATFI"))
        add(Commands("SsangYong Gasoline", "ATSP5\nATIB10\nATSH8101F3\nATST32\nATSW00"))
        add(Commands("SsangYong KWP 2000", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI\n1081\n3E"))
        add(Commands("Subaru Tribeca B9 2005 KWP", "ATZ\nATSP5\nATAL\nATIB10\nATSH8138F0\nATST32\nATSW00\nATFI"))
        add(Commands("Toyota SRS", "ATSP4\nATAL\nATIIA58\nATIB96\nATSH8158F0\nATST10\nATSW00"))
        add(Commands("Toyota HV", "ATSH8116F1"))
        add(Commands("Toyota HVBATv1", "ATSH81D5F1"))
        add(Commands("Toyota GT86", "ATSP6\nATAL\nATSH7E0"))
        add(Commands("Toyota Sienta", "ATSP4\nATAL\nATIB96\nATIIA32\nATSH8132F1\nATST32\nATSW00\n"))
        add(Commands("Toyota JDM 21", "ATSP6\nATAL\nATSH7E0\nATCRA7E8\nATST32\nATSW00"))
        add(Commands("VWPolo KWP", "ATSP5\nATSH8101F1\nATFI"))
        add(Commands("VAZ 2110 (Bosch M 1.5.4, Январь 5.1.х, VS5.1 R83)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("VAZ 2110, 2007 (Январь 7.2)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("VAZ 2110 (Январь 5.1.х, )", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("VAZ 2110, 2007, Priora (Ительма M73 Евро3)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("VAZ 2110, 2007, Priora (Ительма M73, Bosch7.9.7 Евро3)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Lada Granta", "ATSP6\nATAL\nATSH7E0\nATCRA7E8\nATST32\nATSW00"))
        add(Commands("Lada Kalina (Январь 7.2)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Lada Priora (Январь 7.2)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Lada Niva (Январь 7.2)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Lada Vesta, X-ray", "ATSP6\nATAL\nATSH7E0\nATCRA7E8\nATST32\nATSW00"))
        add(Commands("UAZ Hunter, Patriot", "ATSP5\nATSH8110F1\nATFI"))
        add(Commands("Микас 11.4 EURO3 + OBD2", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Микас 10.3 EURO3 ГАЗ/УАЗ", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))
        add(Commands("Микас 7.6 EURO2 (Sens)", "ATSP5\nATAL\nATIB10\nATSH8110F1\nATST32\nATSW00\nATFI"))

      }
        // ArrayAdapter filters on each item's toString, which is the vehicle name, so typing
        // narrows the list by name prefix or word prefix.
        val adapter = ArrayAdapter<Commands>(this
                , android.R.layout.simple_list_item_1, commandList)

        val view = LayoutInflater.from(this).inflate(R.layout.command_select_dialog, null)
        val edSearch = view.findViewById<AutoCompleteTextView>(R.id.edSearch)
        val edCommand = view.findViewById<EditText>(R.id.edCommand)
        val btnSpinner = view.findViewById<View>(R.id.btnSpinner)
        edCommand.setText(commands)
        // The button opens the full suggestion list without the user having to type.
        btnSpinner.setOnClickListener { edSearch.showDropDown() }
        // Returning false lets normal touch handling, such as focus and cursor placement, continue
        // after the dropdown opens.
        edSearch.setOnTouchListener { v, _ ->
            (v as AutoCompleteTextView).showDropDown()
            false
        }
        // Enter key takes the first matching entry
        edSearch.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_ENTER)
                // The adapter count reflects the current filtered results, so with no match Enter
                // leaves the editor untouched; returning false lets the key event go on.
                if ((edSearch.adapter as ListAdapter).count != 0) {
                    val ob = (edSearch.adapter as ListAdapter).getItem(0) as Commands?
                    if (ob != null) edCommand.setText(ob.command)
                }
            false
        }
        // getItem reads from the filtered list, so index i matches the row the user tapped.
        edSearch.onItemClickListener = AdapterView.OnItemClickListener { adapterView, _, i, _ ->
            val a = adapterView.adapter as BaseAdapter?
            if (a != null && a.count >= i) {
                val ob = a.getItem(i) as Commands?
                if (ob != null) edCommand.setText(ob.command)
            }
        }
        edSearch.setAdapter(adapter)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
                .setPositiveButton(R.string.save) { dialog, id ->
                    val s = edCommand.text.toString()
                    // The text is stored exactly as edited, including any custom lines the user
                    // added to a preset.
                    preferences!!.edit().putString(OBD_INIT_COMMANDS, s).apply()

                    findPreference(OBD_INIT_COMMANDS)?.summary = s

                }
                .setNeutralButton(R.string.clear) { dialog, id ->
                    preferences!!.edit().putString(OBD_INIT_COMMANDS, "").apply()

                    findPreference(OBD_INIT_COMMANDS)?.summary = ""

                }
                .setNegativeButton(R.string.close, null)
                .show()
    }

    /**
     * Класс команды
     *
     */
    class Commands
        (var vehicle: String, var command: String) {
        // Returning the name makes the dropdown show vehicle names and makes the adapter filter
        // match on them.
        override fun toString(): String {
            return vehicle
        }
    }


    /**
     * Edits the oil change reminder: the mileage at the last change and the interval. Save stores
     * both and resets MILEAGE_VALUE to 0, Clear zeroes all three, and Close changes nothing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showOilReminderDialog() {
        val mileage = preferences!!.getFloat(MILEAGE_OIL, 0f)
        val range = preferences!!.getFloat(RANGE_OIL, 0f)
        val view = LayoutInflater.from(this).inflate(R.layout.oil_reminder_dialog, null)
        val edMileage = view.findViewById<EditText>(R.id.edMileage)
        val edRange = view.findViewById<AutoCompleteTextView>(R.id.edRange)
        // Zero means "not set", so the field is left empty rather than showing 0.
        if (mileage > 0)
            // "%2.0f" drops the fraction, so 120000.0 is shown as "120000".
            edMileage.setText(String.format("%2.0f", mileage))
        if (range > 0)
            edRange.setText(String.format("%2.0f", range))
        // Common intervals are offered as suggestions, but any number may be typed instead.
        val items = listOf("8000", "10000", "15000")
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items)

        // Touching the field opens the suggestions even when it is empty; returning false keeps
        // normal touch handling.
        edRange!!.setOnTouchListener { v, event ->
            (v as AutoCompleteTextView).showDropDown()
            false
        }
        edRange.setAdapter(adapter)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.oil_change_reminders)
                .setView(view)
                .setPositiveButton(R.string.save) { _, _ ->
                    var rng = 0f
                    var mlg = 0f
                    // Empty or non-numeric input leaves the value at 0, and a range of 0 makes the
                    // summary read "never".
                    try {
                        mlg = edMileage.text.toString().toFloat()
                    } catch (ignored: Throwable) {
                    }

                    try {
                        rng = edRange.text.toString().toFloat()
                    } catch (ignored: Throwable) {
                    }


                    // Saving resets MILEAGE_VALUE to 0 together with the new mileage and range;
                    // for example, mileage "120000" and range "10000" store 120000f and 10000f.
                    preferences!!.edit().putFloat(MILEAGE_OIL, mlg).putFloat(RANGE_OIL, rng).putFloat(MILEAGE_VALUE, 0f).apply()
                    findPreference(PREF_OIL_REMINDER).summary = if (rng > 0)getString(R.string.after,
                        rng) else getString(R.string.never)
                }
                .setNeutralButton(R.string.clear) { dialog, id ->
                    preferences!!.edit().putFloat(MILEAGE_OIL, 0f).putFloat(RANGE_OIL, 0f).putFloat(MILEAGE_VALUE, 0f).apply()
                    findPreference(PREF_OIL_REMINDER).summary = getString(R.string.never)
                }.setNegativeButton(R.string.close, null)
                .show()
    }

  /**
   * Preference keys shared by findPreference and the SharedPreferences reads; each key used with
   * findPreference must match a key in R.xml.preferences, or the lookup returns null.
   */
  companion object {
    private const val TAG = "SettingsActivity"
        const val BLUETOOTH_LIST_KEY = "bluetooth_list_preference"
        const val CONNECTION_TYPE_SELECTOR = "connection_type_selector"
        const val PROTOCOL_LIST_KEY = "obd_protocol_preference"
        const val IP_ADDRESS = "ip_addr"
        const val IP_PORT = "port"
        const val PREF_FUEL_TYPE = "pref_fuel_type"
        const val REMOTE_DEVICE = "remote_device"
        const val PREF_FONT_SIZE = "pref_font_size"
        const val PREF_NO_AD = "pref_no_ad"
        const val OBD_INIT_COMMANDS = "obd_init_commands"
        const val PREF_OIL_REMINDER = "pref_oil_reminder"
        const val MILEAGE_OIL = "mileage_oil"
        const val RANGE_OIL = "range_oil"
        const val MILEAGE_VALUE = "mileage_value"
        const val METRIC_SYSTEM = "pref_metric_system"
        const val PREF_MAP_TYPE = "pref_map_type"
        const val PREF_AUTOSTART = "pref_autostart"
        const val PREF_FCR_METHOD = "pref_fcr_method"
    }


}
