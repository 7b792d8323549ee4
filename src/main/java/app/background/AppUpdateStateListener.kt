/*
 * Drives the splash screen from Play in-app update install states. A pending install posts a
 * delayed DelayedRunnable, and downloading shows a no-data version label. A failure falls back to
 * the normal splash start, and a finished download completes the update. updateFlowDone is shared
 * with AppUpdateCallback and stops the fallback and the completion from running twice.
 */
package app.background

import android.os.Handler
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import app.ui.DelayedRunnable
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

class AppUpdateStateListener(
    private val handler: Handler,
    private val owner: SplashFragment
) : InstallStateUpdatedListener {
  override fun onStateUpdate(state: InstallState) {
    if (state.installStatus() == InstallStatus.PENDING) {
        val runnable = DelayedRunnable(owner, 4)
        // 15000L is milliseconds, so the runnable runs about 15 seconds later on the given
        // handler.
        handler.postDelayed(runnable, 15000L)
    }
    if (state.installStatus() == InstallStatus.DOWNLOADING && !owner.updateFlowDone) {
        owner.initialized = false
        owner.regionName.setText(owner.getString(R.string.version_no_data))
    }
    // These checks are separate ifs, so a nonzero error code triggers the fallback even when the
    // status is not FAILED.
    if ((state.installStatus() == InstallStatus.FAILED || state.installErrorCode() != 0) && !owner.updateFlowDone) {
        owner.initialized = false
        owner.updateFlowDone = true
        owner.prepareSplash()
        owner.checkConnectionAndToken()
    }
    if (state.installStatus() == InstallStatus.DOWNLOADED) {
        owner.initialized = false
        try {
                owner.appUpdateManager.unregisterListener(owner.appUpdateListener)
        } catch (_: Exception) {}
        // The listener is unregistered on every DOWNLOADED state, but the timestamp, the flag and
        // completeUpdate only run the first time.
        if (!owner.updateFlowDone) {
            owner.saveUpdateTimestamp()
            owner.updateFlowDone = true
                try {
                    if ((owner.requireActivity() as NewMainActivity).isSplashVisible()) {
                        owner.appUpdateManager.completeUpdate()
                }
                } catch (_: Exception) {}
        }
    }
  }
}
