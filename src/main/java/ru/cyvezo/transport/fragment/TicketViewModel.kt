package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class TicketViewModel(
    val cityExport: CityExport,
) : ViewModel() {

    val ticket = MutableLiveData<Any?>(null)
    val text = MutableLiveData("")
    val error = MutableLiveData<String?>()
    val isLoading = MutableLiveData(false)

    /**
     * Запуск задачи в viewModelScope
     */

    fun launch(mode: Int, transportStop: String? = null, affiliate: List<*>? = null) {
        // runTicket runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            cityExport.runTicket(affiliate, mode, transportStop)
        }
    }

    /**
     * Checks a scanned or typed ticket code and posts the answer into ticket (a
     * TicketCheckResult), or the failure into error. mode is one of the MODE_* values.
     */
    fun findTicket(mode: Int, code: String) {
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            text.value = code
            try {
                ticket.value = cityExport.runTicket(null, mode, code)
            } catch (e: Exception) {
                ticket.value = null
                error.value = e.message ?: ""
            }
            isLoading.value = false
        }
    }

    /**
     * Режимы работы билета
     */
    companion object {
        /**
         * These are the values for launch's mode argument.
         */
        const val MODE_QR = 0
        const val MODE_NFC = 1
        const val MODE_BLE = 2
    }
}
