package app.ui

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.EmailEditFragmentViewModel

/** The address typed in the e-mail editor becomes the one being changed to, and a code is mailed to it. */
class ChangeEmailAction(
    private val newEmail: String,
    private val viewModel: EmailEditFragmentViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.isSending.value = true
        viewModel.cityExport.emailRepository.email = newEmail
        viewModel.submitEmail()
        viewModel.isSending.value = false
    }
}
