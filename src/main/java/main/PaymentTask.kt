/*
 * Builds a PaymentsFragment, stores it on the activity and opens it through openMenuScreen under
 * the "payments_fragment" tag, swallowing any exception, then hides the loading overlay.
 */
package main

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import screens.PaymentsFragment

/** Opens the payments screen (menu section 14); payment details go back to it. */
class PaymentTask(private val activity: NewMainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fragment = PaymentsFragment()
            activity.paymentsFragment = fragment
            activity.openMenuScreen(fragment, "payments_fragment", activity.getString(R.string.payment_title))
        } catch (_: Exception) {
        }
        // This sits outside the try, so the loading overlay is hidden even when building or
        // opening the screen throws.
        activity.hideLoading()
    }
}
