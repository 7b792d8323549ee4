package main

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import screens.PaymentDetailsFragment

/**
 * Opens the details of one payment operation with the card balance after it (saldo, null when
 * unknown). Back from the details goes to the payments screen.
 */
class OperationTask(
    private val activity: NewMainActivity,
    private val operation: OperationItem,
    private val saldo: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fragment = PaymentDetailsFragment(operation, saldo)
            activity.paymentDetailsFragment = fragment
            activity.openMenuScreen(fragment, "payment_details_fragment", activity.getString(R.string.payment_title))
        } catch (_: Exception) {
        }
        activity.hideLoading()
    }
}
