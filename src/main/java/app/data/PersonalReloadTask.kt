/*
 * Fetches the user's profile from the backend and stores its names and e-mail in SecureSettings;
 * the class is itself a suspend function that takes a coroutine scope.
 */
package app.data

import app.settings.SecureSettings
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.repository.CardRepository
import ru.cyvezo.transport.api.repository.UserRepository

/** PersonalEditSaveAction's reload: the backend's profile (names and e-mail) is stored on the device. */
class PersonalReloadTask(private val exportService: CardRepository, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val profile = UserRepository(exportService.api).getProfile()
        SecureSettings.setFirstName(profile.firstName)
        SecureSettings.setLastName(profile.lastName)
        // A null e-mail leaves whatever e-mail is already stored unchanged.
        profile.email?.let { SecureSettings.setEmail(it) }
    }
}
