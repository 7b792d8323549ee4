/*
 * Keeps the payment fragment's Bluetooth flags and scanning in step with the real adapter whenever
 * the system reports Bluetooth fully on or off. It writes bluetoothOff, foundDevices and
 * bluetoothEnabled on NfcPaymentFragment and calls its startScan or stopScan. LocationReceiver
 * works on the same fields. bluetoothEnabled holds the last known state, so scan calls fire only
 * when that state flips.
 */
package ru.cyvezo.transport.fragment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import app.ui.NfcPaymentFragment

class BluetoothReceiver(val fragment: NfcPaymentFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            // A missing extra yields ERROR, which fails the next check, so transitional states
            // such as turning on or off are ignored.
            val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                if (state == BluetoothAdapter.STATE_OFF) {
                    // bluetoothOff is only set here, never cleared, and found devices are dropped
                    // before the adapter is re-read.
                    fragment.bluetoothOff = true
                    fragment.foundDevices.clear()
                }
                try {
                    // При bluetoothAvailability == 1 адаптер не проверяется и считается выключенным
                    var adapterEnabled = false
                    if (DevSettings.bluetoothAvailability != 1) {
                        try {
                            // The decision follows the adapter's current state rather than the
                            // broadcast's extra, and any exception leaves adapterEnabled false.
                            val bluetoothManager = App.appContext
                                .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                            val adapter = bluetoothManager.adapter
                            adapterEnabled = adapter != null && adapter.isEnabled
                        } catch (ignored: Exception) {
                        }
                    }
                    if (!adapterEnabled) {
                        // Only a change from enabled to disabled stops scanning, and the return
                        // skips the enable branch below; if bluetoothEnabled was already false,
                        // nothing happens.
                        if (fragment.bluetoothEnabled) {
                            fragment.bluetoothEnabled = false
                            fragment.stopScan()
                            return
                        }
                    }
                    if (adapterEnabled && !fragment.bluetoothEnabled) {
                        fragment.bluetoothEnabled = true
                        // Example: bluetoothEnabled was false, the adapter is on, paymentMode is 1
                        // and isScanAvailable() is false, so the flag becomes true but stopScan()
                        // is called.
                        if (fragment.paymentMode == 1) {
                            if (fragment.isScanAvailable()) {
                                fragment.startScan()
                            } else {
                                fragment.stopScan()
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

}
