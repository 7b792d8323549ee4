/*
 * Runnable whose op picks one NewMainActivity action: clear cached state and call finishAffinity,
 * clear the exit-press flag, request fresh insets, or show or hide the bottom navigation. Showing
 * and hiding also switch the load views' bottom padding between 0 and the navigation-bar height.
 */
package app.background

import android.view.View
import androidx.core.view.ViewCompat
import app.settings.AppConfig
import app.settings.DeviceUtils
import ru.cyvezo.transport.activity.NewMainActivity

class NavigationVisibilityRunnable(
    val activity: NewMainActivity,
    val op: Int
) : Runnable {
    override fun run() {
        when (op) {
            0 -> {
                AppConfig.cachedState = null

                // A failure resetting reviewDismissed is ignored, so finishAffinity still runs.
                try {
                    DeviceUtils.reviewDismissed = false
                } catch (e: Exception) { }

                activity.finishAffinity()
            }
            1 -> {
                activity.exitPressedOnce = false
            }
            2 -> {
                ViewCompat.requestApplyInsets(activity.window.decorView)
            }
            3 -> {
                activity.navigation.visibility = View.VISIBLE
                activity.bottomNavShadow.visibility = View.VISIBLE

                activity.loadView.setPadding(0, 0, 0, 0)
                activity.loadViewBlue.setPadding(0, 0, 0, 0)

            }
            else -> {
                // Any op outside 0 to 3 lands here and hides the navigation.
                activity.navigation.visibility = View.GONE
                activity.bottomNavShadow.visibility = View.GONE

                activity.loadView.setPadding(0, 0, 0, DeviceUtils.getNavigationBarHeight())
                activity.loadViewBlue.setPadding(0, 0, 0, DeviceUtils.getNavigationBarHeight())
            }
        }
    }
}
