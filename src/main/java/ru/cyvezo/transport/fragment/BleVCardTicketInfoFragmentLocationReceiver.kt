/*
 * Reacts to location-provider broadcasts for a BleVCardTicketInfoFragment, keeping its
 * locationEnabled flag in step with LocationManager. When location turns on, Bluetooth is checked
 * as well, and the update button is reset only if both are usable; turning off shows the
 * location-disabled state once.
 */
package ru.cyvezo.transport.fragment

import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import app.ui.BleVCardTicketInfoFragment

class BleVCardTicketInfoFragmentLocationReceiver(
    val fragment: BleVCardTicketInfoFragment
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action.equals(LocationManager.PROVIDERS_CHANGED_ACTION, ignoreCase = false)) {
            val locationManager =
                App.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val f = fragment

            if (LocationManagerCompat.isLocationEnabled(locationManager)) {
                // Acting only on a flag change keeps repeated provider broadcasts from redoing the
                // UI.
                if (!f.locationEnabled) {
                    f.locationEnabled = true

                    // DevSettings.bluetoothAvailability equal to 1, a missing adapter or a failing
                    // query all count as Bluetooth off.
                    val bluetoothEnabled = DevSettings.bluetoothAvailability != 1 && try {
                        val adapter = (App.appContext
                            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                        adapter != null && adapter.isEnabled
                    } catch (e: Exception) {
                        false
                    }
                    if (!bluetoothEnabled) {
                        f.showLocationDisabledState()
                    } else {
                        BleVCardTicketInfoFragment.resetUpdateButton(f)
                    }
                }
            } else {
                // When location is already marked off, nothing happens.
                if (f.locationEnabled) {
                    f.locationEnabled = false
                    f.showLocationDisabledState()
                }
            }
        }
    }
}
