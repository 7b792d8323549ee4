package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class BannersViewModel(
    val cityExport: CityExport
) : ViewModel() {

    val banners = MutableLiveData<List<String>>(emptyList())
    val loading = MutableLiveData<Boolean>(false)

    fun loadBanners() {
        // Runs in viewModelScope, so the load is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            loading.value = true
            // A failed load keeps the last banners; loading must still end, the main screen
            // waits for it.
            try {
                banners.value = cityExport.getBanners()
            } catch (e: Exception) {
            }
            loading.value = false
        }
    }

    /** The splash's name for loadBanners. */
    fun load() {
        loadBanners()
    }
}
