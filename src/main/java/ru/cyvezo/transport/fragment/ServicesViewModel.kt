/*
 * Holds the services list, a visible subset that starts empty, and a loading flag. loadServices
 * starts ServicesLoader in viewModelScope to fill them, and load and loading expose that call and
 * flag under other names.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.ServicesLoader
import kotlinx.coroutines.launch
import androidx.lifecycle.LiveData
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.CityExport

class ServicesViewModel(
    val cityExport: CityExport
) : ViewModel() {

    val services = MutableLiveData<List<ServiceItem>>()
    val visibleServices = MutableLiveData<List<ServiceItem>>(emptyList())
    val isLoading = MutableLiveData(false)

    fun loadServices() {
        viewModelScope.launch(block = ServicesLoader(this))
    }

    /** The loading flag under the name the main activity observes (isLoading). */
    val loading: LiveData<Boolean>
        get() = isLoading

    /** The splash's name for loadServices. */
    fun load() {
        loadServices()
    }
}
