package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.card.CardCheckResult

class CardBalanceFragmentViewModel(
    private val cityExport: CityExport
) : ViewModel() {
    /**
     * Starts as null, so observers can tell that no balance has been posted yet.
     */
    val balance = MutableLiveData<String?>(null)

    /**
     * The operations the card screens cached for [sector] of card [number] (the check result they
     * kept for it): balance gets that sector's balance in kopecks as text.
     */
    fun loadSectorOperations(operations: Any, number: String, sector: Int) {
        val result = operations as? CardCheckResult
        if (result?.state?.number == number && result.state.sector == sector) balance.value = result.state.balance?.toString()
    }
}
