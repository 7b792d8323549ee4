package app.map.tags

import app.settings.SecureSettings
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.user.UserProfile
import ru.cyvezo.transport.api.repository.CardRepository
import ru.cyvezo.transport.api.repository.UserRepository

/** PersonalEditSaveAction's save: the names stored on the device become the user's profile on the backend. */
class PersonalSaveTask(private val exportService: CardRepository, continuation: Any?) : suspend (CoroutineScope) -> UserProfile {
    override suspend fun invoke(scope: CoroutineScope): UserProfile =
        UserRepository(exportService.api).saveProfile(SecureSettings.getFirstName(), SecureSettings.getLastName())
}
