package app.ui

import app.util.AndroidUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel

/** The device confirmed on the devices page is unlinked from the user; the devices left are shown. */
class DeviceAttachAction(
    private val model: DeviceListFragmentViewModel,
    private val id: Int,
    continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.isScanning.value = true
        try {
            model.devices.value = withContext(Dispatchers.IO) { model.cityExport.deviceRepository.removeDevice(id) }
        } catch (e: Exception) {
            AndroidUtils.postError(e, model.devices)
        }
        model.isScanning.value = false
    }
}
