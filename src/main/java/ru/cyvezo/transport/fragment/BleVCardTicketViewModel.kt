package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.runBlocking
import ru.cyvezo.transport.CityExport

class BleVCardTicketViewModel(
    val cityExport: CityExport
) : ViewModel() {
    /**
     * Blocks the calling thread until loadCardTicketsSuspend returns, so callers get the tickets
     * directly.
     */
    fun loadCardTickets(card: String): List<*> {
        return runBlocking {
            loadCardTicketsSuspend(this@BleVCardTicketViewModel, card)
        }
    }
}

/** The BLE tickets kept for the card with the number [card] (Room vcard_ticket), newest first. */
suspend fun loadCardTicketsSuspend(viewModel: BleVCardTicketViewModel, card: String) =
    viewModel.cityExport.cardManager.getCardTickets(card)
