package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class DrawerBottomSheetFragmentViewModel(
    private val cityExport: CityExport
) : ViewModel() {

    val userName = MutableLiveData("")
    val userEmail = MutableLiveData("")

    /**
     * Two separate coroutines, so drawer data and settings load independently and neither waits
     * for the other.
     */
    init {
        viewModelScope.launch {
            loadDrawerData(this@DrawerBottomSheetFragmentViewModel)
        }
        viewModelScope.launch {
            loadDrawerSettings(this@DrawerBottomSheetFragmentViewModel)
        }
    }
}
