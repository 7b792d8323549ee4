/*
 * Holds the purchase screen's observable state: a loading flag, the selected ticket and fare
 * texts, a buy flag that starts false, and the purchase result.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

class PurchaseFragmentViewModel(
    val cityExport: CityExport
) : ViewModel() {

    val isLoading = MutableLiveData(false)
    val purchaseResult = MutableLiveData<Any>()
    val selectedTicketName = MutableLiveData<String>()
    val selectedFareText = MutableLiveData<String>()
    val canBuy = MutableLiveData(false)
}
