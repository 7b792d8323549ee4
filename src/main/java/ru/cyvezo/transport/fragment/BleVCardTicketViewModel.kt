/*
 * Loads a card's tickets by blocking the calling thread until loadCardTicketsSuspend returns; a
 * null card is passed on as an empty string.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.runBlocking
import ru.cyvezo.transport.CityExport

class BleVCardTicketViewModel(
    val cityExport: CityExport
) : ViewModel() {
    fun getTickets(card: String?): List<*> = loadCardTickets(card ?: "")

    fun loadCardTickets(card: String): List<*> {
        return runBlocking {
            loadCardTicketsSuspend(this@BleVCardTicketViewModel, card)
        }
    }
}
