/*
 * Shows the payment selection screen in FastPayActivity. It detaches the secondary fragment and
 * replaces the container with a new LimitScreen, animated according to the direction of
 * navigation. It then shows navigation and the select-payment title. A failure after detaching
 * goes to activity.handleError, but only while the given scope is still active.
 */
package app.background

import app.ui.LimitScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.R

class SelectPaymentCoroutine(
    private val scope: CoroutineScope,
    private val activity: FastPayActivity,
    private val backward: Boolean
) {
    fun run() {
        // Detaching happens before the try, so an exception here leaves run instead of reaching
        // handleError.
        activity.detachFragment(activity.secondaryFragment, null)
        try {
            activity.paymentFragment = LimitScreen()
            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            // Going forward, the new screen slides in from the right over a held one; going
            // backward, the entering screen holds while the leaving one slides out to the right.
            if (!this.backward) {
                transaction.setCustomAnimations(
                    R.anim.screen_slide_in_right,
                    R.anim.screen_hold)
            } else {
                transaction.setCustomAnimations(
                    R.anim.screen_hold,
                    R.anim.screen_slide_out_right
                )
            }
            val paymentFragment = activity.paymentFragment!!
            val tag = "select_payment_fragment"
            transaction.replace(R.id.fragment_container, paymentFragment, tag)
            transaction.commit()
            activity.setNavigationVisible(true)
            val title = activity.getString(R.string.select_payment_title)
            activity.showTitle(title, null, false)
        } catch (e: Exception) {
            // The error is only reported while the coroutine is still active
            if (this.scope.isActive) {
                activity.handleError(e)
            }
        }
    }
}
