/*
 * Applies one status-screen update to an NFC payment fragment, picked by the caseId fixed at
 * construction, when run. The text cases choose a string resource from nfcMode and, for case 0,
 * Bluetooth availability, and write it to nfcStateDescription. The image cases switch visibility
 * among the read, fail, search and off images and start or stop their animations. All state lives
 * in the fragment's fields, such as the one-shot isSearchReported flag that case 2 sets. Because
 * it changes views, it must run on the UI thread, for example by being posted to a view.
 */
package app.ui

import android.bluetooth.BluetoothManager
import android.content.Context
import android.view.View
import app.settings.AppLogger
import app.settings.DeviceUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.ble.DevSettings

// Performs one of several NFC status screen updates, chosen by caseId.
class NfcStateUpdater2(val fragment: NfcPaymentFragment, val caseId: Int) : Runnable {

    override fun run() {
        when (caseId) {
            0 -> {
                try {
                    val fileLogger = DeviceUtils.logger
                    AppLogger.log(fileLogger, "CARD_DISABLE", "SET TEXT")

                    val text: String
                    // Checks run in order, so nfcMode 0 wins. For example, nfcMode 1 with
                    // bluetoothAvailability 0 and the adapter off gives ble_off. With
                    // bluetoothAvailability 1, Bluetooth is never queried, thanks to the
                    // short-circuit &&, and the text is the "on" string.
                    if (fragment.nfcMode == 0) {
                        text = fragment.getString(R.string.screen_payment_nfc_mode_nfc_off)
                    } else if (DevSettings.bluetoothAvailability != 1 && !isBluetoothEnabled) {
                        text = fragment.getString(R.string.screen_payment_nfc_mode_ble_off)
                    } else {
                        text = fragment.getString(R.string.screen_payment_nfc_mode_on)
                    }
                    fragment.nfcStateDescription.setText(text)

                    AppLogger.log(fileLogger, "CARD_DISABLE", "SET TEXT OK")
                } catch (e: Exception) {
                    // ignore
                }
            }

            1 -> {
                try {
                    fragment.nfcStateDescription.setText(fragment.getString(R.string.screen_payment_nfc_mode_unsupported))
                } catch (e: Exception) {
                    // ignore
                }
            }

            2 -> {
                try {
                    // The flag is set before the time test, so this case reports at most once even
                    // when the test fails. If only 10000 ms have passed, no timeout fires now or
                    // on a later run.
                    if (!fragment.isSearchReported) {
                        fragment.isSearchReported = true
                        // A timeout needs searchState 0 and at least 15000 ms since startTime.
                        // Exactly 15000 ms already qualifies.
                        if (fragment.searchState == 0 && System.currentTimeMillis() - fragment.startTime >= 15000) {
                            fragment.onSearchTimeout(fragment.timeoutArg)
                        }
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }

            3 -> {
                try {
                    fragment.nfcStateDescription.setText(fragment.getString(R.string.screen_payment_nfc_mode_unsupported))
                } catch (e: Exception) {
                    // ignore
                }
            }

            4 -> {
                try {
                    val text = if (fragment.nfcMode == 0) {
                        fragment.getString(R.string.screen_payment_nfc_mode_read)
                    } else {
                        fragment.getString(R.string.screen_payment_ble_mode_read)
                    }
                    fragment.nfcStateDescription.setText(text)
                } catch (e: Exception) {
                    // ignore
                }
            }

            5 -> {
                // Acts as a toggle. A running fail animation is only stopped, and the read image
                // and animation wait for a later run of this case.
                if (fragment.animNFCFail.isRunning) {
                    fragment.animNFCFail.stop()
                } else {
                    fragment.nfcReadImageView.setVisibility(View.VISIBLE)
                    fragment.nfcFailImageView.setVisibility(View.INVISIBLE)
                    fragment.animNFCRead.start()
                }
            }

            6 -> {
                fragment.nfcReadImageView.setVisibility(View.VISIBLE)
                fragment.nfcOffImageView.setVisibility(View.INVISIBLE)
                fragment.animNFCRead.start()
            }

            7 -> {
                try {
                    val text = if (fragment.nfcMode == 0) {
                        fragment.getString(R.string.screen_payment_nfc_mode_read_wait)
                    } else {
                        fragment.getString(R.string.screen_payment_ble_mode_read_wait)
                    }
                    fragment.nfcStateDescription.setText(text)
                } catch (e: Exception) {
                    // ignore
                }
            }

            // Stops the read animation but leaves every image's visibility unchanged.
            8 -> {
                fragment.animNFCRead.stop()
            }

            9 -> {
                fragment.nfcFailImageView.setVisibility(View.VISIBLE)
                fragment.nfcReadImageView.setVisibility(View.INVISIBLE)
                fragment.animNFCFail.start()
            }

            10 -> {
                // Shows only the off image and stops no animation, so any running one keeps going
                // while hidden.
                fragment.nfcReadImageView.setVisibility(View.INVISIBLE)
                fragment.nfcFailImageView.setVisibility(View.INVISIBLE)
                fragment.nfcSearchImageView.setVisibility(View.INVISIBLE)
                fragment.nfcOffImageView.setVisibility(View.VISIBLE)
            }

            11 -> {
                fragment.animNFCSearch.start()
            }

            12 -> {
                fragment.nfcSearchImageView.setVisibility(View.INVISIBLE)
                fragment.nfcReadImageView.setVisibility(View.VISIBLE)
                fragment.animNFCRead.start()
            }

            13 -> {
                fragment.nfcFailImageView.setVisibility(View.VISIBLE)
                fragment.nfcSearchImageView.setVisibility(View.INVISIBLE)
                fragment.animNFCFail.start()
            }

            // Hides the search image without stopping animNFCSearch.
            14 -> {
                fragment.nfcSearchImageView.setVisibility(View.INVISIBLE)
            }

            15 -> {
                fragment.nfcSearchImageView.setVisibility(View.VISIBLE)
                fragment.nfcReadImageView.setVisibility(View.INVISIBLE)
                fragment.animNFCSearch.start()
            }

            16 -> {
                fragment.animNFCRead.start()
            }

            else -> {
                // Any caseId not listed above, such as 17 or -1, behaves exactly like case 9.
                fragment.nfcFailImageView.setVisibility(View.VISIBLE)
                fragment.nfcReadImageView.setVisibility(View.INVISIBLE)
                fragment.animNFCFail.start()
            }
        }
    }

    /**
     * Reports false when the adapter is null or not enabled. Any exception also yields false,
     * including the cast throwing because the service is null or of another type.
     */
    private val isBluetoothEnabled: Boolean
        get() {
            try {
                val bluetoothManager = App.appContext
                    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = bluetoothManager.adapter
                return adapter != null && adapter.isEnabled
            } catch (e: Exception) {
                return false
            }
        }
}
