/*
 * Runs one deferred UI step on a BleVCardTicketInfoFragment, chosen by actionId when run: 0 makes
 * the update button clickable, 2 and 3 make it unclickable, 1 clears the BLE messages, and 4 and 5
 * reset the scan.
 */
package app.ui

import android.view.View

internal class DeferredViewAction(private val fragment: BleVCardTicketInfoFragment, private val actionId: Int) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> {
                fragment.updateButton.setClickable(true)
                return
            }

            1 -> {
                fragment.bleViewModel.bleMessage.clear()
                return
            }

            2 -> {
                fragment.updateButton.setClickable(false)
                return
            }

            3 -> {
                fragment.updateButton.setClickable(false)
                return
            }

            4 -> {
                fragment.resetScan()
                return
            }

            5 -> {
                fragment.resetScan()
                return
            }

            else -> {
                // Every other id ends here. Only if the fragment is not ready does it stop BLE
                // communication and show the update button body in place of the ASCII text body.
                // Any exception is caught, so run never throws.
                try {
                    if (!fragment.isReady) {
                        fragment.stopBleCommunication()
                        fragment.asciiTextViewBody.visibility = View.GONE
                        fragment.updateButtonBody.visibility = View.VISIBLE
                    }
                } catch (ignored: java.lang.Exception) {
                }
                return
            }
        }
    }
}
