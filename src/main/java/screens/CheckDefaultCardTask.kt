package screens

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/** Checks that the card chosen for payment is still one of the user's cards (signed-in users). */
class CheckDefaultCardTask(private val model: VirtualCardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            model.checkDefaultCard()
        } catch (e: Exception) {
        }
    }
}
