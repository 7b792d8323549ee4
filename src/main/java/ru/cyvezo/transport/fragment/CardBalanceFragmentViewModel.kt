package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

class CardBalanceFragmentViewModel(
    private val cityExport: CityExport
) : ViewModel() {
    /**
     * Starts as null, so observers can tell that no balance has been posted yet.
     */
    val balance = MutableLiveData<String?>(null)
}
