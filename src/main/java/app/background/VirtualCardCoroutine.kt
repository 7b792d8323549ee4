/*
 * Shows the virtual card screen in FastPayActivity. It hides the overlay, resets the screen and
 * detaches the primary fragment. It then builds a new FastPayFragment or, in the animated case
 * with a suitable existing pair, only swaps which fragment is visible. If building fails, the
 * previous mainCardFragment and card mode are restored and run returns early; otherwise navigation
 * is hidden and the title is shown with the toolbar subtitle.
 */
package app.background

import android.util.Log
import app.di.PushBridge
import app.ui.FastPayFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.R
import android.view.View

class VirtualCardCoroutine(
    private val activity: FastPayActivity,
    private val animated: Boolean,
    private val cardOptionEnabled: Boolean,
    private val transitionPopUp: Boolean,
    private val rnPaySecureSettings: String,
    private val transitionPopEnter: Boolean,
    private val transitionShow: Boolean
) {
    fun run() {
        activity.findOverlay().setVisibility(View.GONE)
        activity.resetScreen()
        activity.detachFragment(activity.primaryFragment, null)
        val secondCardFragment = activity.secondCardFragment
        // This captures the previous main card fragment so the catch block can put it back.
        val mainCardFragment = activity.mainCardFragment
        // The swap branch needs animated true, secondCardFragment present and visible, and
        // mainCardFragment present and hidden; any other combination builds a new fragment.
        if (!this.animated || secondCardFragment == null || !secondCardFragment.isVisible() || mainCardFragment == null || !mainCardFragment.isHidden()) {
            // Card mode is set before the try and is cleared again if building the fragment
            // fails.
            activity.setCardMode(true)
            try {
                activity.mainCardFragment =
                    FastPayFragment(
                        this.rnPaySecureSettings,
                        this.cardOptionEnabled,
                        this.transitionPopUp,
                        activity.fastPayMode
                    )
                val fragmentManager = activity.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                // When transitionShow is true both directions use screen_hold; otherwise the new
                // screen fades in and the old one fades out.
                val enterAnimRes = if (this.transitionShow) R.anim.screen_hold else R.anim.screen_fade_in
                val exitAnimRes = if (this.transitionShow) R.anim.screen_hold else R.anim.screen_fade_out
                fragmentTransaction.setCustomAnimations(enterAnimRes, exitAnimRes)
                val fragment = activity.mainCardFragment!!
                val tag = "virtual_card_fragment"
                fragmentTransaction.replace(R.id.fragment_container, fragment, tag)
                fragmentTransaction.commit()
                // Widget updates are sent only after the commit call has returned without an
                // exception.
                PushBridge.sendWidgetUpdates()
            } catch (e: Exception) {
                Log.e("VirtualCardCoroutine", "Failed to show card fragment", e)
                activity.mainCardFragment = mainCardFragment
                activity.setCardMode(false)
                // Returning here skips the navigation and title updates at the end of run.
                return
            }
        } else {
            val fm = activity.supportFragmentManager
            val transaction = fm.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.screen_hold,
                R.anim.screen_fade_out)
            // Only visibility changes here, so no new fragment is created and card mode is not
            // touched.
            transaction.hide(secondCardFragment)
            transaction.show(mainCardFragment)
            transaction.commit()
        }
        // This runs on both paths when the card screen is shown, so navigation is hidden and the
        // title refreshed.
        activity.setNavigationVisible(false)
        val title = activity.getString(R.string.virtual_card_title)
        activity.showTitle(title, activity.toolbarSubtitle, true)
    }
}
