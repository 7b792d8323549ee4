/*
 * Reacts to Bluetooth adapter broadcasts for a BleVCardDialogFragment by re-reading whether
 * Bluetooth is usable and changing the fragment only when the result differs from its
 * bluetoothAvailable flag. Turning on hides the warning and starts scanning if location is on and
 * no ticket is pending; otherwise the fragment shows its disabled state.
 */
package ru.cyvezo.transport.fragment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import app.ui.BleVCardDialogFragment

class BleVCardDialogFragmentBluetoothReceiver(
    val fragment: BleVCardDialogFragment
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action compares unequal here, so the broadcast is ignored.
        if (intent?.action.equals(BluetoothAdapter.ACTION_STATE_CHANGED, ignoreCase = false)) {
            val bluetoothState = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR
            )
            // Only the final ON and OFF states pass; the transitional turning-on and turning-off
            // states do nothing.
            if (bluetoothState == BluetoothAdapter.STATE_OFF ||
                bluetoothState == BluetoothAdapter.STATE_ON
            ) {
                if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                    // Found devices are dropped on every OFF, even when the flag is already false.
                    fragment.scanResults.clear()
                    fragment.devices = listOf()
                }

                try {
                    // The adapter is queried rather than trusting the extra, and
                    // DevSettings.bluetoothAvailability equal to 1 forces false; a missing adapter
                    // or a failing query also counts as off.
                    val bluetoothEnabled = DevSettings.bluetoothAvailability != 1 && try {
                        val adapter = (App.appContext
                            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                        adapter != null && adapter.isEnabled
                    } catch (e: Exception) {
                        false
                    }
                    // Acting only on a change from the stored flag keeps repeated broadcasts from
                    // redrawing the state or restarting a scan.
                    if (!bluetoothEnabled && fragment.bluetoothAvailable) {
                        fragment.bluetoothAvailable = false
                        fragment.showNfcDisabledState()
                        fragment.refreshUpdateWarning()
                    } else if (bluetoothEnabled && !fragment.bluetoothAvailable) {
                        fragment.bluetoothAvailable = true

                        if (fragment.isLocationEnabled()) {
                            BleVCardDialogFragment.hideUpdateWarning(fragment)
                            // While a ticket is pending, no new scan is started.
                            if (fragment.pendingTicket == null) {
                                fragment.startScanning()
                            }
                        } else {
                            fragment.showNfcDisabledState()
                            fragment.refreshUpdateWarning()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
