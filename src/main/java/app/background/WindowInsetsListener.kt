/*
 * Applies window insets to an activity's root view. It paints a gradient background given the
 * status bar height, pads the view for the status bar and the keyboard, and then sets bottom
 * padding or insets on child fragments and panels that are visible. Screen type 0 expects a
 * FastPayActivity; any other type expects a NewMainActivity and also pads the bottom navigation
 * and decides whether it shows. Several steps read the system bar height from the current
 * activity's decor view rather than from the passed insets, and each such read falls back to zero
 * on failure. The insets are returned unchanged, so children still receive them.
 */
package app.background

import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import app.settings.DeviceUtils
import app.settings.GradientBackground

class WindowInsetsListener(
    private val startColor: Int,
    private val endColor: Int,
    private val activity: BaseActivity,
    private val screenType: Int
) : View.OnApplyWindowInsetsListener {

    /**
     * Each adjustment sets absolute paddings, margins or insets, so repeated calls, such as on
     * every keyboard change, do not pile up.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {

        val windowInsets = insets

        when (screenType) {
            // FAST_PAY_ACTIVITY
            0 -> {
                val statusBars = windowInsets.getInsets(WindowInsets.Type.statusBars())

                // The status bar top inset goes both to the gradient and to the top padding below.
                view.background =
                    GradientBackground(startColor, endColor, statusBars.top)

                var bottomPosition =
                    windowInsets.getInsets(WindowInsets.Type.ime()).bottom

                // Bottom padding is the keyboard inset minus the navigation bar inset, e.g. 900 px
                // of keyboard and 120 px of bar give 780 px; with no keyboard, or when
                // DeviceUtils.ignoreImeInsets is set, it is 0.
                if (bottomPosition > 0 && !DeviceUtils.ignoreImeInsets)
                    bottomPosition -= windowInsets
                        .getInsets(WindowInsets.Type.navigationBars()).bottom
                else bottomPosition = 0

                view.setPadding(
                    0,
                    statusBars.top,
                    0,
                    bottomPosition
                )

                // The cast throws if screen type 0 is used with any other activity; the same holds
                // for the NewMainActivity cast on the other branch.
                val fastPay = activity as FastPayActivity

                // The virtual card fragment's root is padded by the system bar height of the
                // current activity, not by the insets passed in; with no current activity or no
                // root insets the padding is 0.
                if (fastPay.virtualCardFragment != null && fastPay.virtualCardFragment!!.isVisible) {
                    var navHeight = 0
                    try {
                        val rootView = App.currentActivity!!.window.decorView
                        val insetsCompat = ViewCompat.getRootWindowInsets(rootView)
                        navHeight =
                            insetsCompat?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom
                                ?: 0
                    } catch (e: Exception) { }

                    try {
                        val rootView2 = fastPay.virtualCardFragment!!.root
                        rootView2.setPadding(0, 0, 0, navHeight)
                    } catch (e: Exception) { }
                }

                // The slide fragment gets the same height through setBottomInset rather than
                // direct padding.
                if (fastPay.slideFragment != null && fastPay.slideFragment!!.isVisible) {
                    var navHeight = 0

                    try {
                        val rootView = App.currentActivity!!.window.decorView
                        val insetsCompat = ViewCompat.getRootWindowInsets(rootView)
                        navHeight =
                            insetsCompat?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom
                                ?: 0
                    } catch (e: Exception) { }

                    fastPay.slideFragment?.setBottomInset(navHeight)
                }

                return windowInsets
            }

            // OTHER ACTIVITY
            else -> {
                val statusBars = windowInsets.getInsets(WindowInsets.Type.statusBars())
                // The compat wrapper is used only to test keyboard visibility for the navigation
                // decision below.
                val systemWindowPadding =
                    WindowInsetsCompat.toWindowInsetsCompat(windowInsets, view)

                view.background =
                    GradientBackground(startColor, endColor, statusBars.top)

                val imeBottom = windowInsets.getInsets(WindowInsets.Type.ime()).bottom
                var bottomPosition = imeBottom

                if (bottomPosition > 0 && !DeviceUtils.ignoreImeInsets)
                    bottomPosition -= windowInsets
                        .getInsets(WindowInsets.Type.navigationBars()).bottom
                else bottomPosition = 0

                view.setPadding(
                    0,
                    statusBars.top,
                    0,
                    bottomPosition
                )

                val mainActivity = activity as NewMainActivity

                // The bottom navigation is padded by the navigation bar height so its items sit
                // above that bar.
                mainActivity.navigation.setPadding(
                    0, 0, 0,
                    windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom
                )

                // Navigation shows only on tab 0 with the keyboard hidden, no overlay, splash or
                // slide fragment visible, the bottom panel neither expanded nor dragging and the
                // side panel closed; a null fragment or panel does not block it. The second
                // argument is always false here.
                mainActivity.setNavigationVisible(
                    (mainActivity.currentTab == 0 &&
                            !systemWindowPadding.isVisible(WindowInsetsCompat.Type.ime()) &&
                            (mainActivity.overlayFragment == null || !mainActivity.overlayFragment!!.isVisible) &&
                            (mainActivity.splashFragment == null || !mainActivity.splashFragment!!.isVisible) &&
                            (mainActivity.slideFragment == null || !mainActivity.slideFragment!!.isVisible) &&
                            ((mainActivity.bottomPanel == null || !mainActivity.bottomPanel!!.isExpanded()) &&
                                    (mainActivity.sidePanel == null || !mainActivity.sidePanel!!.isOpen()) &&
                                    (mainActivity.bottomPanel == null || !mainActivity.bottomPanel!!.isDragging()))),
                    false
                )

                // While the splash is visible, its dot views get a bottom margin of the system bar
                // height plus 25 dp, e.g. a 48 px bar and 75 px from dpToPx(25) give 123 px.
                if (mainActivity.splashFragment != null && mainActivity.splashFragment!!.isVisible) {
                    var navHeight = 0

                    try {
                        val rootView = App.currentActivity!!.window.decorView
                        val insetsCompat = ViewCompat.getRootWindowInsets(rootView)
                        navHeight =
                            insetsCompat?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom
                                ?: 0
                    } catch (e: Exception) { }

                    try {
                        // If the dots do not use margin layout params, the cast throws, the error
                        // is caught and the margins stay as they were.
                        val layoutParamsFront =
                            mainActivity.splashFragment!!.dotsFront.layoutParams as ViewGroup.MarginLayoutParams
                        val layoutParamsBack =
                            mainActivity.splashFragment!!.dotsBack.layoutParams as ViewGroup.MarginLayoutParams

                        navHeight += DeviceUtils.dpToPx(25)

                        layoutParamsFront.setMargins(0, 0, 0, navHeight)
                        layoutParamsBack.setMargins(0, 0, 0, navHeight)
                        // Assigning the layout params back is what makes the new margins take
                        // effect.
                        mainActivity.splashFragment!!.dotsFront.layoutParams = layoutParamsFront
                        mainActivity.splashFragment!!.dotsBack.layoutParams = layoutParamsBack
                    } catch (e: Exception) { }
                }

                if (mainActivity.slideFragment != null && mainActivity.slideFragment!!.isVisible) {
                    var navHeight = 0

                    try {
                        val rootView = App.currentActivity!!.window.decorView
                        val insetsCompat = ViewCompat.getRootWindowInsets(rootView)
                        navHeight =
                            insetsCompat?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom
                                ?: 0
                    } catch (e: Exception) { }

                    mainActivity.slideFragment?.setBottomInset(navHeight)
                }

                // The card list root is padded by the system bar height only while the keyboard is
                // up and reset to zero when it closes, so earlier padding does not linger; it
                // reads the raw keyboard inset, so ignoreImeInsets does not affect it.
                if (mainActivity.cardListFragment != null && mainActivity.cardListFragment!!.isVisible) {
                    if (imeBottom > 0) {
                        var navHeight = 0

                        try {
                            val rootView = App.currentActivity!!.window.decorView
                            val insetsCompat = ViewCompat.getRootWindowInsets(rootView)
                            navHeight =
                                insetsCompat?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom
                                    ?: 0
                        } catch (e: Exception) { }

                        try {
                            val rootView = mainActivity.cardListFragment!!.root
                            rootView.setPadding(
                                0, 0, 0,
                                navHeight
                            )
                        } catch (e: Exception) { }
                    } else {
                        try {
                            val rootView = mainActivity.cardListFragment!!.root
                            rootView.setPadding(0, 0, 0, 0)
                        } catch (e: Exception) { }
                    }
                }

                // The bottom panel follows the same keyboard rule through setBottomInset, and only
                // while its content fragment is visible.
                if (mainActivity.bottomPanel != null &&
                    mainActivity.bottomPanel!!.contentFragment != null &&
                    mainActivity.bottomPanel!!.contentFragment!!.isVisible) {
                    if (imeBottom > 0) {
                        var navHeight = 0

                        try {
                            val rootView = App.currentActivity!!.window.decorView
                            val insetsCompat = ViewCompat.getRootWindowInsets(rootView)
                            navHeight =
                                insetsCompat?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom
                                    ?: 0
                        } catch (e: Exception) { }

                        mainActivity.bottomPanel?.setBottomInset(navHeight)
                    } else mainActivity.bottomPanel?.setBottomInset(0)
                }

                return windowInsets
            }
        }
    }
}
