package app.ui

import app.model.ErrorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel

suspend fun CoroutineScope.loadPaymethodsCoroutine(
    viewModel: PaymethodListFragmentViewModel,
    forceReload: Boolean
) {
    try {
        viewModel.loading.k(true)
        viewModel.paymethodsError.k(viewModel.cityExport.paymethodRepository.loadPaymethods())
        viewModel.loading.k(false)
    } catch (ce: Exception) {
        // After cancellation the caught exception leaves the loading and error state untouched.
        if (coroutineContext.isActive) {
            viewModel.loading.k(false)
            viewModel.paymethods.k(ErrorState(ce, forceReload))
        }
    }

}
