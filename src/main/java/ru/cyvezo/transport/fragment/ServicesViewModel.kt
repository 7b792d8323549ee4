package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.ServicesLoader
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class ServicesViewModel(
    val cityExport: CityExport
) : ViewModel() {

    val services = MutableLiveData<List<String>>()
    /**
     * Starts as an empty list so observers never get null, unlike services, which has no initial
     * value.
     */
    val visibleServices = MutableLiveData<List<String>>(emptyList())
    val isLoading = MutableLiveData(false)

    fun loadServices() {
        viewModelScope.launch(block = ServicesLoader(this))
    }
}
