package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class DeviceListFragmentViewModel(
    val cityExport: CityExport
) : ViewModel() {
    /** The user's devices (AppItem) as loaded, or an ErrorState. */
    val devices = MutableLiveData<Any?>()
    val selectedDevice = MutableLiveData<Map<String, String>?>()
    val isScanning = MutableLiveData(true)

    /**
     * Scanning starts as soon as the view model is created, so isScanning begins true.
     */
    init {
        viewModelScope.launch {
            loadDevices(this@DeviceListFragmentViewModel, true)
        }
    }

    /** Loads the devices again; showScanning shows the progress while it runs. */
    suspend fun reloadDevices(showScanning: Boolean) {
        loadDevices(this, showScanning)
    }
}
