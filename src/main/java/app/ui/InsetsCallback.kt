/*
 * Reacts to keyboard (IME) inset animations for two bottom sheets and the main activity. For
 * either sheet, each progress frame sets a holder view's height to 25 dp plus the larger of the
 * IME inset and the navigation bar height. With the main activity, onPrepare hides a visible
 * bottom navigation. onProgress records the running IME inset and restores the navigation once the
 * keyboard drops below half its last resting height. onEnd stores that resting height and asks the
 * decor view to reapply insets. The activity's keyboardInset and keyboardInsetAtEnd fields carry
 * this state from one call to the next.
 */
package app.ui

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import app.settings.DeviceUtils
import ru.cyvezo.transport.activity.NewMainActivity
import android.view.View

/**
 * Insets animation callback shared by several screens. [kind] selects the target:
 * 0 is a [FavoriteBottomSheetDialogFragment], 1 a [VirtualCardBottomSheetFragment], anything else a [NewMainActivity].
 */
class InsetsCallback(val target: Any, val kind: Int) : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {

    /**
     * When the animation ends, keyboardInsetAtEnd takes the final IME inset, so the next onProgress
     * compares against the resting keyboard height.
     */
    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        // Only kind 2 does anything here; the sheets need no end-of-animation step.
        when (kind) {
            2 -> {
                val mainActivity = target as NewMainActivity
                mainActivity.keyboardInsetAtEnd = mainActivity.keyboardInset
                // The profile fragment is updated with false here, while onProgress makes the same
                // call with true.
                val profileFragment = mainActivity.profileFragment
                if (profileFragment != null && profileFragment.isVisible) {
                    // A failure inside the profile fragment is swallowed, so the insets request
                    // below still runs.
                    try {
                        mainActivity.profileFragment?.updateImeInset(mainActivity.keyboardInset, false)
                    } catch (e: Exception) {
                    }
                }
                val decorView = mainActivity.window.decorView
                // Asks the framework to dispatch insets again over the window's views now that the
                // keyboard has settled.
                ViewCompat.requestApplyInsets(decorView)
            }
            else -> {
            }
        }
    }

    /**
     * Runs before the first frame. Visibility 0 is View.VISIBLE, so the navigation and its shadow
     * are hidden only if they were showing; onProgress decides when to bring them back.
     */
    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        when (kind) {
            2 -> {
                val mainActivity = target as NewMainActivity
                if (mainActivity.navigation.visibility == 0) {
                    mainActivity.navigation.visibility = View.GONE
                    mainActivity.bottomNavShadow.visibility = View.GONE
                }
            }
            else -> {
            }
        }
    }

    /**
     * Insets are returned unchanged, so this callback only reads them.
     */
    override fun onProgress(insets: WindowInsetsCompat, runningAnimations: List<WindowInsetsAnimationCompat>): WindowInsetsCompat {
        when (kind) {
            0 -> {
                // 8 is the IME insets type
                val bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val bottomSheet = target as FavoriteBottomSheetDialogFragment
                // Any exception while resizing is swallowed and that frame is skipped.
                try {
                    // Example: with a 48 px navigation bar, an inset of 0 gives dpToPx(25) + 48,
                    // and an inset of 700 gives dpToPx(25) + 700. The sheet therefore never
                    // shrinks below the navigation bar height.
                    bottomSheet.holderView.layoutParams.height = DeviceUtils.dpToPx(25) +
                        (if (bottom <= DeviceUtils.getNavigationBarHeight()) DeviceUtils.getNavigationBarHeight() else bottom)
                    bottomSheet.holderView.requestLayout()
                } catch (e: Exception) {
                }
            }
            // Same height rule as kind 0, applied to the virtual card sheet.
            1 -> {
                val bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val bottomSheet = target as VirtualCardBottomSheetFragment
                try {
                    bottomSheet.holderView.layoutParams.height = DeviceUtils.dpToPx(25) +
                        (if (bottom <= DeviceUtils.getNavigationBarHeight()) DeviceUtils.getNavigationBarHeight() else bottom)
                    bottomSheet.holderView.requestLayout()
                } catch (e: Exception) {
                }
            }
            else -> {
                val bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val mainActivity = target as NewMainActivity
                // keyboardInset is written on every frame, so onEnd can copy the last value into
                // keyboardInsetAtEnd.
                mainActivity.keyboardInset = bottom
                val current = mainActivity.keyboardInset
                // Once the inset reaches 0 the remembered height is cleared, which makes the
                // half-height check below false from then on. Example: keyboardInsetAtEnd 800, inset 399
                // restores the nav (399 < 400), inset 0 does not.
                if (current == 0 && mainActivity.keyboardInsetAtEnd > 0) {
                    mainActivity.keyboardInsetAtEnd = 0
                }
                // Keyboard is closing: show the bottom navigation again unless an overlay still covers the screen
                if (current < mainActivity.keyboardInsetAtEnd * 0.5) {
                    // A null fragment or controller counts as not covering the screen. The
                    // navigation returns only when none of the three fragments is visible, neither
                    // controller is expanded and the panel is not opened.
                    val showNav = mainActivity.overlayFragment?.isVisible != true &&
                        mainActivity.popupFragment?.isVisible != true &&
                        mainActivity.sheetFragment?.isVisible != true &&
                        mainActivity.panelController?.isExpanded() != true &&
                        mainActivity.sheetController?.isExpanded() != true &&
                        mainActivity.panelController?.isOpened() != true
                    // Called with false as well, so a covered screen keeps the navigation hidden.
                    mainActivity.setNavigationVisible(showNav, true)
                    if (showNav) {
                        // The root padding is cleared only when the navigation is actually shown
                        // again.
                        mainActivity.rootGroup.setPadding(0, 0, 0, 0)
                    }
                }
                val profileFragment = mainActivity.profileFragment
                if (profileFragment != null && profileFragment.isVisible) {
                    try {
                        mainActivity.profileFragment?.updateImeInset(mainActivity.keyboardInset, true)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return insets
    }
}
