package ru.cyvezo.transport.fragment

import app.util.AndroidUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The user's devices into model.devices (an ErrorState when the load fails); isScanning shows while it runs. */
suspend fun loadDevices(model: DeviceListFragmentViewModel, showScanning: Boolean) {
    if (showScanning) model.isScanning.value = true
    try {
        model.devices.value = withContext(Dispatchers.IO) { model.cityExport.deviceRepository.loadDevices() }
    } catch (e: Exception) {
        AndroidUtils.postError(e, model.devices)
    }
    model.isScanning.value = false
}
