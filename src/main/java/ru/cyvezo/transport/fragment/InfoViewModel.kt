package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import androidx.lifecycle.LiveData
import ru.cyvezo.transport.CityExport

class InfoViewModel(
    val cityExport: CityExport
) : ViewModel() {
    val info = MutableLiveData<String?>()
    val isLoading = MutableLiveData(false)
    val title = MutableLiveData("")
    val body = MutableLiveData("")

    /**
     * Each call launches a new load in viewModelScope, which is cancelled when the view model is
     * cleared.
     */
    fun loadInfo() {
        viewModelScope.launch {
            loadInfoSuspend(this@InfoViewModel)
        }
    }

    /** The loading flag under the name the main activity observes (isLoading). */
    val loading: LiveData<Boolean>
        get() = isLoading

    /**
     * Reads the region's information page (HTML) into info, and its documents and offer links into
     * title and body (the menu sheet's Documents and Offer rows); a failed load leaves the last ones.
     */
    private suspend fun loadInfoSuspend(vm: InfoViewModel) {
        vm.isLoading.value = true
        try {
            vm.info.value = vm.cityExport.tagHelper.load()
            vm.title.value = vm.cityExport.tagHelper.lastInfo?.title ?: ""
            vm.body.value = vm.cityExport.tagHelper.lastInfo?.body ?: ""
        } catch (e: Exception) {
        }
        vm.isLoading.value = false
    }

    /** The splash's name for loadInfo. */
    fun load() {
        loadInfo()
    }
}
