/*
 * Reacts to location-provider broadcasts for a BleVCardDialogFragment, working inside fragment.run
 * so the names resolve against the fragment. When location turns on and the fragment's
 * locationAvailable flag was false, Bluetooth is checked as well: scanning starts only if it is
 * usable and no ticket is pending, otherwise the disabled state and warning are shown.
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
import app.ui.BleVCardDialogFragment

class BleVCardDialogFragmentLocationReceiver(
    val fragment: BleVCardDialogFragment
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) = fragment.run {
        if (intent?.action.equals(LocationManager.PROVIDERS_CHANGED_ACTION, ignoreCase = false)) {
            val locationManager =
                App.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // The provider state is read from LocationManager, not from the intent.
            if (LocationManagerCompat.isLocationEnabled(locationManager)) {
                if (!locationAvailable) {
                    locationAvailable = true

                    // Same test as the Bluetooth receiver: a value of 1 forces false, as does a
                    // missing or failing adapter.
                    val bluetoothEnabled = DevSettings.bluetoothAvailability != 1 && try {
                        val adapter = (App.appContext
                            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                        adapter != null && adapter.isEnabled
                    } catch (e: Exception) {
                        false
                    }
                    if (!bluetoothEnabled) {
                        showNfcDisabledState()
                        refreshUpdateWarning()
                    } else {
                        BleVCardDialogFragment.hideUpdateWarning(fragment)
                        if (pendingTicket == null) {
                            startScanning()
                        }
                    }
                }
            } else {
                // Scan results are cleared on every location-off broadcast, but the UI updates
                // only when the flag flips.
                scanResults.clear()
                devices = listOf()

                if (locationAvailable) {
                    locationAvailable = false
                    showNfcDisabledState()
                    refreshUpdateWarning()
                }
            }
        }
    }
}
