package screens

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper

/**
 * Virtual-card upkeep that needs no model. kind 2: the launcher shortcuts are matched to the
 * user's current cards.
 */
class VirtualCardTask(private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            else -> {
                try {
                    VirtualCardShortcutHelper.checkShortcuts()
                } catch (e: Exception) {
                }
            }
        }
    }
}
