package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

class SignupRegionFragmentViewModel(
    val cityExport: CityExport
) : ViewModel() {
    /**
     * Buttons start enabled until something sets this flag to false.
     */
    val buttonsEnabled = MutableLiveData(true)

    /** True while SignupRegionCheckCoroutine looks up the region and loads its cities. */
    val regionEnabled = MutableLiveData(false)
}
