package app.ui

import app.settings.AppLogger
import app.settings.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/**
 * One pass of the status sync: asks the backend for the status of the cards (the answers are kept in
 * the card store) and shows the cards again. state is the work state of the pass (StatusText).
 */
class VirtualCardUpdateCoroutine(
    val model: VirtualCardViewModel,
    val cards: List<String>,
    val state: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppLogger.log(DeviceUtils.logger, "VCARD_SYNC", "$state $cards")
        model.pendingIds.value = cards
        try {
            model.cityExport.virtualCards.service().checkCards(cards)
            VirtualCardViewModel.refreshState(model)
            VirtualCardViewModel.updateCardLists(model)
        } catch (e: Exception) {
        }
        model.pendingIds.value = emptyList()
    }
}
