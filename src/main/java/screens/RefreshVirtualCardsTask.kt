package screens

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/** Brings the state of the model's virtual cards up to date, after a background work has run. */
class RefreshVirtualCardsTask(private val model: VirtualCardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            VirtualCardViewModel.refreshState(model)
        } catch (e: Exception) {
        }
    }
}
