/*
 * Brings the virtual card screen to the front of the card navigation fragment at its start step.
 * When animation is requested and a visible secondary dialog covers an existing hidden card
 * screen, it only hides the dialog and shows that screen. Otherwise it resets the card state in a
 * coroutine and adds a fresh VirtualCardFragment2 built from the constructor values. Both paths
 * end by showing the main toolbar and the payment title with the city.
 */
package app.background

import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.ui.VirtualCardFragment2
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

class ShowVirtualCardAction(
    private val fragment: CardNavigationFragment,
    private val animate: Boolean,
    private val hasCard: Boolean,
    private val isVirtual: Boolean,
    private val cardNumber: String?,
    private val isPrimary: Boolean,
    private val title: String?,
    private val showBack: Boolean,
) : Runnable {

    override fun run() {
        val position = fragment.stepStart

        (fragment.activity as NewMainActivity).updateScreenForMode(position, null, false)

        // An already created card screen hidden behind the secondary dialog is shown again
        if (animate && (fragment.secondaryDialog != null) && (fragment.secondaryDialog!!.isVisible) && (fragment.paymentFragment != null) && (fragment.paymentFragment!!.isHidden)) {
            val transaction = fragment.childFragmentManager.beginTransaction()
            // The dialog zooms out while the reused screen appears with no entry animation.
            transaction.setCustomAnimations(R.anim.stay, R.anim.zoom_out)
                .hide(fragment.secondaryDialog!!).show(fragment.paymentFragment!!)
            transaction.commit()
        } else {
            // The reset is launched, not awaited, so it may still be running while the new screen
            // is added below.
            fragment.lifecycleScope.launch {
                CardNavigationFragment.resetCardState(fragment, true)
            }

            try {
                fragment.paymentFragment = VirtualCardFragment2(
                    hasCard,
                    isVirtual, cardNumber, isPrimary, title
                )
                val transaction = fragment.childFragmentManager.beginTransaction()
                // showBack turns off both animations; without it the screen slides in from the
                // right while the old content zooms out.
                transaction.setCustomAnimations(
                    if (showBack) R.anim.stay else R.anim.slide_right,
                    if (showBack) R.anim.stay else R.anim.zoom_out
                )
                transaction.add(
                    R.id.content_frame,
                    fragment.paymentFragment!!,
                    "virtual_card_fragment"
                )
                transaction.commit()
            } catch (e: Exception) {
                Log.e("ShowVirtualCardAction", "Could not show virtual card screen", e)
                // Returning here skips the toolbar and title updates, so a failed add leaves them
                // unchanged.
                return
            }
        }

        fragment.setMainToolbarVisible(true)

        (fragment.activity as NewMainActivity).showTitleWithCity(fragment.getString(R.string.payment_title))
    }
}
