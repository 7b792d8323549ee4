package ru.cyvezo.transport.fragment

import app.session.BleVCardTicket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The tickets stored for a card [card] (its number), from the card worker's ticket table. */
suspend fun loadCardTicketsSuspend(viewModel: BleVCardTicketViewModel, card: String): List<BleVCardTicket> =
    viewModel.cityExport.cipurseCardWorker.getCardTickets(card)

/**
 * Stores a ticket read from a validator: added when the card holds no ticket of that number yet,
 * else the kept one gets its text (the update matches the kept row's time). Saves run one at a time,
 * so the ticket-ready save and the ticket-text save of one session keep one row.
 */
class SaveTicketTask(
    private val viewModel: BleVCardTicketViewModel,
    private val ticket: BleVCardTicket,
    private val unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = saving.withLock {
        val worker = viewModel.cityExport.cipurseCardWorker
        val kept = worker.getCardTickets(ticket.card).firstOrNull { it.number == ticket.number }
        if (kept != null) worker.updateCardTicket(ticket.copy(time = kept.time))
        else worker.addCardTicket(ticket)
    }

    private companion object {
        val saving = Mutex()
    }
}
