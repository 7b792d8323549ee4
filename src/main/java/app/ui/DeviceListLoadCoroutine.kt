/*
 * Runs as a coroutine body that marks the view model as scanning, syncs the devices of groupId on
 * the IO dispatcher, then launches a device-list reload in viewModelScope without waiting for it.
 * Any exception from the sync is caught here.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.viewModelScope
import app.util.AndroidUtils
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel

// groupId のデバイスを同期してから一覧を再読み込みする。失敗時はスキャン表示を止めてエラーを通知する。
class DeviceListLoadCoroutine(
    val fragment: DeviceListFragmentViewModel,
    val groupId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            fragment.isScanning.value = true
            withContext(Dispatchers.IO) {
                fragment.cityExport.deviceRepository.syncDevices(groupId)
            }
            fragment.viewModelScope.launch {
                fragment.reloadDevices(false)
            }
        } catch (e: Exception) {
            // Scanning is cleared and the error posted to devices only while the calling scope is
            // still active; after cancellation the flag is left unchanged.
            if (scope.isActive) {
                fragment.isScanning.value = false
                AndroidUtils.postError(e, fragment.devices)
            }
        }
    }
}
