package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class FaqViewModel(
    private val cityExport: CityExport,
) : ViewModel() {
    val questions = MutableLiveData<List<String>>()
    val answers = MutableLiveData<HashMap<String, MutableList<String>?>>()
    val isLoading = MutableLiveData(false)

    /**
     * Each call launches a new load; repeated calls are not merged.
     */
    fun loadFaq() {
        viewModelScope.launch {
            loadFaqSuspend(this@FaqViewModel)
        }
    }
}
