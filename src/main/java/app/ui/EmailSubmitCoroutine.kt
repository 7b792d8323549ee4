/*
 * Marks isChanged while the email is saved on the IO dispatcher, then shows the save control. On
 * failure, and only while the coroutine is still active, it clears the flag and puts an ErrorState
 * into email.
 */
package app.ui

import app.errors.ErrorState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import ru.cyvezo.transport.fragment.EmailEditFragmentViewModel

internal suspend fun EmailEditFragmentViewModel.submitEmail() {
    try {
        isChanged.value = true
        val emailRepository = cityExport.emailRepository
        withContext(Dispatchers.IO) {
            emailRepository.saveEmail()
        }
        isChanged.value = false
        isSaveVisible.value = true
    } catch (e: Exception) {
        if (coroutineContext.isActive) {
            isChanged.value = false
            email.value = ErrorState(e, isEnabled = true)
        }
    }
}
