/*
 * Opens a new BLE log fragment inside the settings screen's content frame as a back-stack entry,
 * then makes that frame visible; any exception ends the attempt silently.
 */
package app.ui

import ru.cyvezo.transport.R
import android.view.View

class BleLogFragmentJob(
    private val host: BleSettingsFragment
) {
    suspend fun run() {
        try {
            // The new fragment is stored on the host before the transaction, replacing any earlier
            // one.
            host.logFragment = BleLogFragment()
            val childFragmentManager = host.childFragmentManager
            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
            val logFragment = host.logFragment
            val logFragmentChecked = checkNotNull(logFragment)
            fragmentTransaction.add(R.id.content_frame, logFragmentChecked, "ble_log_fragment")
            // The back-stack entry lets Back pop the log fragment off again.
            fragmentTransaction.addToBackStack("ble_log")
            fragmentTransaction.commit()
            val content = host.content
            content.setVisibility(View.VISIBLE)
        } catch (e: Exception) {
            // opening the log is best-effort
        }
    }
}
