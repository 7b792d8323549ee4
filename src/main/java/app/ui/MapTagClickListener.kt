/*
 * Runs one numbered step on the BLE card dialog, picked by kind: kinds 0 to 17 each have their own
 * step, and any other kind shows the failure image. The steps stop BLE scans, rebuild and show the
 * device list, end a scan that found nothing, and switch which NFC status image is visible and
 * which animation plays. Several steps that reach into fragment state catch and drop every
 * exception, so a failure ends the step silently.
 */
package app.ui

import android.bluetooth.BluetoothManager
import android.view.View
import app.settings.AppLogger
import app.settings.DeviceUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.ble.DevSettings

class MapTagClickListener(val target: BleVCardDialogFragment, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Stopping the scan may fail, but the device list is still rebuilt.
                try {
                    target.stopScanning()
                } catch (_: Exception) { }
                try {
                    target.devices = target.buildDeviceList()
                    // If bluetooth or location is unavailable, the list is stored but nothing on
                    // screen changes. Otherwise an empty list shows the retry and ticket buttons
                    // with the failed state and no message, and a non-empty list opens the device
                    // list.
                    if (target.bluetoothAvailable && target.locationAvailable) {
                        if (target.devices.isEmpty()) {
                            target.buttonReplySearch.visibility = View.VISIBLE
                            target.buttonTicketList.visibility = View.VISIBLE
                            target.setNfcState(target.STATE_FAILED, null)
                        } else {
                            target.showDeviceListScreen()
                        }
                    }
                } catch (_: Exception) { }
            }

            1 -> target.blePayViewModel.scanner.stopScan()
            2 -> target.refreshState()
            3 -> {
                try {
                    // Does nothing while a ticket is pending.
                    if (!target.isTicketPending) {
                        target.stopScanning()
                        target.asciiTextViewBody.visibility = View.GONE
                        target.updateButtonBody.visibility = View.VISIBLE
                    }
                } catch (_: Exception) { }
            }

            4 -> {
                // Only a scan with no results is ended: pending callbacks are cleared and the
                // handler is dropped before the scanner stops. Kind 5 stops and fails
                // unconditionally and leaves the handler in place.
                if (target.scanResults.isEmpty()) {
                    target.scanTimeoutHandler?.removeCallbacksAndMessages(null)
                    target.scanTimeoutHandler = null
                    target.blePayViewModel.scanner.stopScan()
                    target.setNfcState(target.STATE_FAILED, target.getString(R.string.scanStop))
                }
            }

            5 -> {
                target.blePayViewModel.scanner.stopScan()
                target.setNfcState(target.STATE_FAILED, target.getString(R.string.scanStop))
            }

            6 -> target.isDeviceSelected = true
            7 -> {
                // Toggles: a running failure animation is only stopped; otherwise the read image
                // replaces the failure image and the read animation starts.
                if (target.animNFCFail.isRunning) {
                    target.animNFCFail.stop()
                } else {
                    target.nfcReadImageView.visibility = View.VISIBLE
                    target.nfcFailImageView.visibility = View.INVISIBLE
                    target.animNFCRead.start()
                }
            }

            8 -> {
                target.nfcReadImageView.visibility = View.VISIBLE
                target.nfcOffImageView.visibility = View.INVISIBLE
                target.animNFCRead.start()
            }

            9 -> target.animNFCRead.stop()
            10 -> {
                target.nfcFailImageView.visibility = View.VISIBLE
                target.nfcReadImageView.visibility = View.INVISIBLE
                target.animNFCFail.start()
            }

            11 -> {
                target.nfcReadImageView.visibility = View.INVISIBLE
                target.nfcFailImageView.visibility = View.INVISIBLE
                target.nfcSearchImageView.visibility = View.INVISIBLE
                target.nfcOffImageView.visibility = View.VISIBLE
            }

            12 -> {
                try {
                    val logger = DeviceUtils.logger
                    AppLogger.log(logger, "CARD_DISABLE", "SET TEXT")
                    // The alternate text is chosen only when bluetoothAvailability is not 1 and
                    // the adapter exists and is enabled. The adapter is not queried when
                    // availability is 1, and any exception while reading it counts as disabled.
                    target.nfcStateDescription.text = if (DevSettings.bluetoothAvailability != 1 && try {
                            val adapter = (App.appContext.getSystemService("bluetooth") as BluetoothManager).adapter
                            adapter != null && adapter.isEnabled
                        } catch (_: Exception) {
                            false
                        }
                    ) target.getString(R.string.nfcOffTextAlt) else target.getString(R.string.nfcOffText)
                    AppLogger.log(logger, "CARD_DISABLE", "SET TEXT OK")
                } catch (_: Exception) { }
            }

            13 -> target.refreshState()
            14 -> {
                target.nfcSearchImageView.visibility = View.INVISIBLE
                target.nfcReadImageView.visibility = View.VISIBLE
                target.animNFCRead.start()
            }

            15 -> {
                target.nfcFailImageView.visibility = View.VISIBLE
                target.nfcSearchImageView.visibility = View.INVISIBLE
                target.animNFCFail.start()
            }

            16 -> target.nfcSearchImageView.visibility = View.INVISIBLE
            17 -> target.animNFCRead.start()
            else -> {
                // Same as kind 10, for any kind above 17 or below 0.
                target.nfcFailImageView.visibility = View.VISIBLE
                target.nfcReadImageView.visibility = View.INVISIBLE
                target.animNFCFail.start()
            }
        }
    }
}
