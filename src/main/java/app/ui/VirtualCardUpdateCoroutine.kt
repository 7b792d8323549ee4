package app.ui

import app.settings.AppLogger
import app.settings.DeviceUtils
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.workmanager.VirtualCardStatusWorkManager

/**
 * One pass of the status sync: the status work (VirtualCardStatusWorkManager) asks the backend for the
 * status of the cards (the answers are kept in the card store); once it is done the cards are shown
 * again. state is the work state of the pass (StatusText), the tag of the work's log.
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
            val work = VirtualCardStatusWorkManager.schedule(App.appContext, cards, state)
            WorkManager.getInstance(App.appContext).getWorkInfoByIdFlow(work).first { it?.state?.isFinished != false }
            VirtualCardViewModel.refreshState(model)
            VirtualCardViewModel.updateCardLists(model)
        } catch (e: Exception) {
        }
        model.pendingIds.value = emptyList()
    }
}
