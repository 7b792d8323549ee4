/*
 * Loads the payment methods into the view model on the caller's dispatcher, with loading true
 * during the call. On failure, if the coroutine is still active, loading is reset and an
 * ErrorState carrying forceReload is posted. paymethods keeps its old value in that case.
 */
package app.ui

import app.errors.ErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel

suspend fun CoroutineScope.loadPaymethodsCoroutine(
    viewModel: PaymethodListFragmentViewModel,
    forceReload: Boolean
) {
    try {
        viewModel.loading.value = true
        viewModel.paymethods.value = viewModel.cityExport.paymethodRepository.loadPaymethods()
        viewModel.loading.value = false
    } catch (ce: Exception) {
        if (coroutineContext.isActive) {
            viewModel.loading.value = false
            viewModel.paymethodsError.value = ErrorState(ce, forceReload)
        }
    }

}
