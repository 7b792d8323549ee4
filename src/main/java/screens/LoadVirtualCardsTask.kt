package screens

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/** Reads the user's virtual cards into the model and publishes its card lists (main screen start). */
class LoadVirtualCardsTask(private val model: VirtualCardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            VirtualCardViewModel.reloadCards(model, false)
            VirtualCardViewModel.updateCardLists(model)
        } catch (e: Exception) {
        }
    }
}
