/*
 * Keeps the payment fragment's locationEnabled flag and scanning in step with the system location
 * setting. Like BluetoothReceiver, it acts only when the flag flips. It reads the Bluetooth
 * adapter the same way to decide whether a scan may start.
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
import app.ui.NfcPaymentFragment

class LocationReceiver(val fragment: NfcPaymentFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
            // The location state comes from LocationManager, not from the intent, so any
            // providers-changed broadcast re-checks the actual setting.
            val locationManager = App.appContext
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (LocationManagerCompat.isLocationEnabled(locationManager)) {
                // Only a change from false to true does work; repeated broadcasts while location
                // stays on are ignored.
                if (!fragment.locationEnabled) {
                    fragment.locationEnabled = true
                    if (fragment.paymentMode == 1) {
                        // При bluetoothAvailability == 1 адаптер не проверяется и считается выключенным
                        var adapterEnabled = false
                        if (DevSettings.bluetoothAvailability != 1) {
                            try {
                                val bluetoothManager = App.appContext
                                    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                                val adapter = bluetoothManager.adapter
                                adapterEnabled = adapter != null && adapter.isEnabled
                            } catch (ignored: Exception) {
                            }
                        }
                        // Unlike BluetoothReceiver, neither bluetoothEnabled nor isScanAvailable()
                        // is consulted here; scanning starts whenever the adapter reads enabled.
                        if (adapterEnabled) {
                            fragment.startScan()
                        } else {
                            fragment.stopScan()
                        }
                    }
                }
            } else {
                // These run on every broadcast while location is off, even if it was already off;
                // stopScan() runs only on the change from enabled to disabled.
                fragment.bluetoothOff = true
                fragment.foundDevices.clear()
                if (fragment.locationEnabled) {
                    fragment.locationEnabled = false
                    fragment.stopScan()
                }
            }
        }
    }
}
