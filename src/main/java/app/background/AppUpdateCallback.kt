/*
 * Reacts to an AppUpdateInfo result on behalf of SplashFragment, with the action chosen by branch.
 * The path for a finished download follows the DOWNLOADED handling in AppUpdateStateListener: it
 * stops install-state updates, then records the timestamp and the flag.
 */
package app.background

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.InstallStatus
import ru.cyvezo.transport.activity.NewMainActivity

// branch 0 передаёт сведения об обновлении во фрагмент, иначе завершает
// загруженное обновление.
class AppUpdateCallback(
    private val owner: SplashFragment,
    private val branch: Int
) : (AppUpdateInfo) -> Unit {

    override fun invoke(info: AppUpdateInfo) {
        when (this.branch) {
        0 -> { owner.handleAppUpdateInfo(info) }
        else -> {
        // Any other install status leaves the fragment untouched.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            try {
                    owner.appUpdateManager.unregisterListener(owner.appUpdateListener)
            } catch (_: Exception) {}
                owner.saveUpdateTimestamp()
                owner.updateFlowDone = true
            try {
                    // completeUpdate is only requested while the splash is visible. A failed cast
                    // or a detached fragment is swallowed, and updateFlowDone has already been set
                    // by then.
                    if ((owner.requireActivity() as NewMainActivity).isSplashVisible()) {
                        owner.appUpdateManager.completeUpdate()
                }
            } catch (_: Exception) {}
        }
        }
    }
    }
}
