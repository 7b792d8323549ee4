package main

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Follows the keyboard animation on the activity's root (API 35 and above). The bottom navigation
 * is hidden while the keyboard moves and comes back when it has closed, if it was shown before;
 * the keyboard height is kept on the activity (scanStateA) as it changes.
 */
class KeyboardInsetsCallback(private val activity: NewMainActivity) :
    WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_STOP) {

    /** The navigation was visible when the animation started. */
    private var navigationWasVisible = false

    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() == 0) return
        navigationWasVisible = activity.navigation.visibility == View.VISIBLE || navigationWasVisible
        if (activity.navigation.visibility == View.VISIBLE) {
            activity.navigation.visibility = View.GONE
            activity.bottomNavShadow.visibility = View.GONE
        }
    }

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: MutableList<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        activity.scanStateA = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        return insets
    }

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() == 0) return
        val keyboardShown = ViewCompat.getRootWindowInsets(activity.window.decorView)
            ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        if (!keyboardShown && navigationWasVisible) {
            navigationWasVisible = false
            activity.setNavigationVisible(true, true)
        }
        ViewCompat.requestApplyInsets(activity.window.decorView)
    }
}
