/*
 * Builds a settings list for choosing one of the phone's already paired Bluetooth devices, storing
 * the chosen device's address as the value. With no Bluetooth adapter the list is left empty and a
 * toast says so. Otherwise a click listener warns with a toast while Bluetooth is off, and the
 * entries are filled from the bonded devices.
 */
package ru.zenmerel.dacarpro.activities

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.widget.Toast

import ru.zenmerel.dacarpro.R

/*
Класс окна настройки Bluetooth соединения
 */
class BluetoothPreferenceActivity : PreferenceActivity() {
    private val TAG = "BluetoothSettingsActivity"

    /**
     * Must match the list key in R.xml.bluetooth_preferences: with any other key findPreference
     * returns null and the cast to ListPreference throws.
     */
    val BLUETOOTH_LIST_KEY = "bluetooth_list_preference"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.bluetooth_preferences)

        val pairedDeviceStrings = ArrayList<CharSequence>()
        val vals = ArrayList<CharSequence>()
        val listBtDevices = preferenceScreen.findPreference(BLUETOOTH_LIST_KEY) as ListPreference

        val mBtAdapter = BluetoothAdapter.getDefaultAdapter()

        //Если нет поддержки Bluetooth, то оставляем список пустым и показываем Toast
        if (mBtAdapter == null) {
            with(listBtDevices)
            {
                entries = pairedDeviceStrings.toTypedArray()
                entryValues = vals.toTypedArray()
            }
            Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show()

        } else {
            with(listBtDevices){
                // One-element arrays are set first and are replaced by the real arrays once the
                // paired devices have been read.
                entries = kotlin.arrayOfNulls<CharSequence>(1)
                entryValues = kotlin.arrayOfNulls<CharSequence>(1)
                onPreferenceClickListener = object: Preference.OnPreferenceClickListener{
                    // Returns false and shows a toast while the adapter is disabled, true
                    // otherwise.
                    override fun onPreferenceClick(p0: Preference?): Boolean {
                        var result = true
                        if (!(mBtAdapter.isEnabled)) {
                            Toast.makeText(
                                this@BluetoothPreferenceActivity,
                                R.string.not_supported_bt_or_not_enabled,
                                Toast.LENGTH_LONG
                            ).show()
                            result = false
                        }
                        return result
                    }
                }
            }

            // Fill the list with paired devices
            val pairedDevices = mBtAdapter.bondedDevices
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    // Label and value are added together, so both lists stay index-aligned. For
                    // example, entry n shows name and address on two lines, and its stored value
                    // is only that same address.
                    pairedDeviceStrings.add(device.name + "\n" + device.address)
                    vals.add(device.address)
                }
            }
            with(listBtDevices){
                entries = pairedDeviceStrings.toTypedArray()
                entryValues = vals.toTypedArray()
            }
        }
    }
}
