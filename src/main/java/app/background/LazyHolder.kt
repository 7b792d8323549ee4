package app.background

import android.os.Handler
import app.ui.DelayedRunnable
import ru.cyvezo.transport.activity.NewMainActivity
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.InstallState
import ru.rustore.sdk.appupdate.model.InstallStatus

/**
 * The splash's listener of RuStore install states, the counterpart of AppUpdateStateListener for
 * Play. PENDING gives the update 15 s before the splash goes on; a failure lets the splash go on at
 * once; DOWNLOADED unregisters the listener, stores the update time and asks RuStore to install
 * while the splash is still shown. updateFlowDone keeps the splash from going on twice.
 */
class LazyHolder(
    private val handler: Handler,
    private val owner: SplashFragment
) : InstallStateUpdateListener {

    override fun onStateUpdated(state: InstallState) {
        if (state.installStatus == InstallStatus.PENDING) {
            handler.postDelayed(DelayedRunnable(owner, 4), 15000L)
        }
        if ((state.installStatus == InstallStatus.FAILED || state.installErrorCode != 0) && !owner.updateFlowDone) {
            owner.updateFlowDone = true
            owner.prepareSplash()
            owner.checkConnectionAndToken()
        }
        if (state.installStatus == InstallStatus.DOWNLOADED) {
            try {
                owner.appUpdateManagerRustore.unregisterListener(this)
            } catch (_: Exception) {
            }
            if (!owner.updateFlowDone) {
                owner.saveUpdateTimestamp()
                owner.updateFlowDone = true
                try {
                    if ((owner.requireActivity() as NewMainActivity).isSplashVisible()) {
                        owner.appUpdateManagerRustore.completeUpdate(AppUpdateOptions.Builder().build())
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}
