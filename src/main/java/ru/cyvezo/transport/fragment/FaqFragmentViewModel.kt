package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class FaqFragmentViewModel(cityExport: CityExport) : ViewModel() {
    /**
     * Starts at 8 until a new value is posted.
     */
    val badgeCount = MutableLiveData(8)

    init {
        viewModelScope.launch {
            faqVisibilityContinuation(this@FaqFragmentViewModel)
        }
    }
}
