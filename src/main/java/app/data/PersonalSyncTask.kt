package app.data

import app.settings.SecureSettings
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.repository.CardRepository
import ru.cyvezo.transport.api.repository.DeviceRepository

/** PersonalEditSaveAction's sync: this device is recorded again among the user's devices of the region group. */
class PersonalSyncTask(private val exportService: CardRepository, continuation: Any?) : suspend (CoroutineScope) -> List<AppItem> {
    override suspend fun invoke(scope: CoroutineScope): List<AppItem> =
        DeviceRepository(exportService.api).syncDevices(SecureSettings.regionGroup)
}
