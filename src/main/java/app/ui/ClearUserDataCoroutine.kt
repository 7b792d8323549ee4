/*
 * Clears this device's user data in three stages: a repository call on the IO dispatcher, removal
 * of every stored card, then a reset of cached device values and secure settings. Only a failure
 * in the first stage stops the run. That failure is shown through userName, and only while the
 * coroutine is still active. Failures in the later stages are swallowed, so the run always reaches
 * its end.
 */
package app.ui

import app.errors.ErrorState
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.SecureSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.fragment.SettingsFragmentViewModel

suspend fun CoroutineScope.clearUserDataCoroutine(viewModel: SettingsFragmentViewModel) {
    viewModel.crashReportsEnabled.value = true

    try {
        withContext(Dispatchers.IO) {
            viewModel.cityExport.userRepository.clearDevice(
                AppConfig.appCode
            )
        }
    } catch (ex: Exception) {
        // Checking isActive stops a cancelled coroutine, whose cancellation also lands in this
        // catch, from posting an error.
        if (coroutineContext.isActive) {
            viewModel.userName.value = ErrorState(ex)
            // The field goes back to null right after the ErrorState, so the error is not left
            // stored there.
            viewModel.userName.value = null
        }
        return
    }

    try {
        for (card in viewModel.cityExport.cardStorage.getUserCardsList()) {
            // Each card has its own try, so one failed removal does not stop the rest of the loop.
            try {
                viewModel.cityExport.cardStorage.removeCard(card)
            } catch (_: Exception) {
            }
        }
    } catch (_: Exception) {
        /* ignore */
    }

    try {
        DeviceUtils.cachedLanguage = null
        DeviceUtils.cachedDigest = null
        SecureSettings.clearUserData(true)
        viewModel.analyticsEnabled.value = true
    } catch (_: Exception) {
        /* ignore */
    }
}
