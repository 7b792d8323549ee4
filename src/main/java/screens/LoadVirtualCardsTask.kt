package screens

import androidx.lifecycle.viewModelScope
import app.ui.syncVirtualCards
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/** Reads the user's virtual cards into the model and publishes its card lists (main screen start). */
class LoadVirtualCardsTask(private val model: VirtualCardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            VirtualCardViewModel.reloadCards(model, false)
            VirtualCardViewModel.updateCardLists(model)
        } catch (e: Exception) {
        }
        // The status sync then runs as long as the model (one loop; it waits while the screen is not shown).
        if (model.syncLoop?.isActive != true) model.syncLoop = model.viewModelScope.launch { model.syncVirtualCards(false) }
    }
}
