package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

class HomeFragmentViewModel(
    private val cityExport: CityExport
) : ViewModel() {
    val isLoading = MutableLiveData(false)
    /**
     * Starts empty and not loading until values are posted.
     */
    val welcomeText = MutableLiveData("")
}
