package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class DeviceListFragmentViewModel(
    val cityExport: CityExport
) : ViewModel() {
    val devices = MutableLiveData<List<Map<String, String>>>()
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
}
