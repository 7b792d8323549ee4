/*
 * Reacts to Bluetooth adapter broadcasts for a BleVCardTicketInfoFragment, tracking usability in
 * its bluetoothEnabled flag and acting only when that flag changes. Turning off shows the
 * location-disabled state; turning on resets the update button when location is also on and shows
 * that state otherwise.
 */
package ru.cyvezo.transport.fragment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import app.ui.BleVCardTicketInfoFragment

class BleVCardTicketInfoFragmentBluetoothReceiver(
    val fragment: BleVCardTicketInfoFragment
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action.equals(BluetoothAdapter.ACTION_STATE_CHANGED, ignoreCase = false)) {
            val bluetoothState = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR
            )
            // Transitional turning-on and turning-off states are ignored.
            if (bluetoothState == BluetoothAdapter.STATE_OFF ||
                bluetoothState == BluetoothAdapter.STATE_ON
            ) {
                // The inner catch turns adapter failures into false; if the outer check itself
                // throws, the broadcast is dropped with no UI change.
                val bluetoothOk = try {
                    DevSettings.bluetoothAvailability != 1 && try {
                        val adapter = (App.appContext
                            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                        adapter != null && adapter.isEnabled
                    } catch (e: Exception) {
                        false
                    }
                } catch (e: Exception) {
                    return
                }

                val f = fragment

                try {
                    // showLocationDisabledState stands for both Bluetooth and location being off;
                    // no scan lists are kept here.
                    if (!bluetoothOk && f.bluetoothEnabled) {
                        f.bluetoothEnabled = false
                        f.showLocationDisabledState()
                    } else if (bluetoothOk && !f.bluetoothEnabled) {
                        f.bluetoothEnabled = true
                        // Re-enabling Bluetooth is not enough: location must be on too before the
                        // button is reset.
                        if (f.isLocationEnabled()) {
                            BleVCardTicketInfoFragment.resetUpdateButton(f)
                        } else {
                            f.showLocationDisabledState()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
