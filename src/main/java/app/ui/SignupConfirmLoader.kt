package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel

/**
 * Start of sign-up's code page (SignupConfirmFragmentViewModel's init): nothing is loading, and
 * asking for the code again is offered once RESEND_DELAY has passed since the code was mailed.
 */
class SignupConfirmLoader(val model: SignupConfirmFragmentViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        model.isLoading.value = false
        model.showTimer.value = true
        delay(RESEND_DELAY)
        model.showTimer.value = false
        model.isResendEnabled.value = true
    }

    companion object {
        const val RESEND_DELAY = 60_000L
    }
}
