package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.card.CardCheckResult

class CardBalanceFragmentViewModel(
    private val cityExport: CityExport
) : ViewModel() {
    /**
     * Starts as null, so observers can tell that no balance has been posted yet.
     */
    val balance = MutableLiveData<String?>(null)

    /** The last check's answer, one result per sector keyed by the sector number. */
    val checkResult = MutableLiveData<Map<String, CardCheckResult>?>()
    val error = MutableLiveData<String?>()
    val isLoading = MutableLiveData(false)

    /**
     * Checks the card number with the backend. balance gets the first sector's balance in
     * kopecks as text ("" when the sector has none); a failure clears both and fills error.
     */
    fun checkCard(number: String) {
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            try {
                val result = cityExport.repository.checkCard(number)
                checkResult.value = result
                balance.value = result.entries.sortedBy { it.key }.firstOrNull()?.value?.state?.balance?.toString() ?: ""
            } catch (e: Exception) {
                checkResult.value = null
                balance.value = null
                error.value = e.message ?: ""
            }
            isLoading.value = false
        }
    }
}
