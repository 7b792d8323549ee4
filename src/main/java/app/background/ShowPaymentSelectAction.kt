/*
 * Switches the card navigation fragment to its end step and stacks a new LimitScreen onto
 * content_frame. It then shows the main toolbar with the payment selection title. With reverse
 * false, the new screen slides in from below while the old content stays put. With reverse true,
 * the entry stays still and the exit slides down.
 */
package app.background

import app.ui.LimitScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

class ShowPaymentSelectAction(
    private val scope: CoroutineScope,
    private val fragment: CardNavigationFragment,
    private val reverse: Boolean,
) : Runnable {
    override fun run() {
        // Navigation runs before the try, so an exception from it is not caught here.
        CardNavigationFragment.navigateMainTab(fragment, fragment.stepEnd)
        try {
            fragment.limitFragment = LimitScreen()
            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                if (!reverse) R.anim.slide_up else R.anim.stay,
                if (reverse) R.anim.slide_down else R.anim.stay
            )
            // The screen is kept in limitFragment and added under a tag rather than replacing
            // anything, so earlier content remains underneath.
            transaction.add(R.id.content_frame, fragment.limitFragment!!, "select_payment_fragment")
            transaction.commit()
            fragment.setMainToolbarVisible(true)
            NewMainActivity.showToolbarTitle(
                8, fragment.getString(
                    R.string.payment_select_title
                ), null, fragment.activity as NewMainActivity, false
            )
        } catch (e: Exception) {
            // Errors are only reported while the launching scope is still alive
            if (scope.coroutineContext.isActive) {
                fragment.handleRequestError(e)
            }
        }
    }
}
