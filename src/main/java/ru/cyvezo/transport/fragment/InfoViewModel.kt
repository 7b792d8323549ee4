package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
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
}
