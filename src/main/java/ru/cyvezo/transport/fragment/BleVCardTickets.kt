package ru.cyvezo.transport.fragment

import app.session.BleVCardTicket
import kotlinx.coroutines.CoroutineScope

/** The tickets stored for a card [card] (its number), from the card worker's ticket table. */
suspend fun loadCardTicketsSuspend(viewModel: BleVCardTicketViewModel, card: String): List<BleVCardTicket> =
    viewModel.cityExport.cipurseCardWorker.getCardTickets(card)

/**
 * Stores a ticket read from a validator: added when the card holds no ticket of that number yet,
 * else updated in place.
 */
class SaveTicketTask(
    private val viewModel: BleVCardTicketViewModel,
    private val ticket: BleVCardTicket,
    private val unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val worker = viewModel.cityExport.cipurseCardWorker
        if (worker.getCardTickets(ticket.card).any { it.number == ticket.number }) worker.updateCardTicket(ticket)
        else worker.addCardTicket(ticket)
    }
}
