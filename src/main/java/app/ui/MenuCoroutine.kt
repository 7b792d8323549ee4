package app.ui

import kotlinx.coroutines.CoroutineScope

/** The profile menu's own entries (kinds 11 and 12 of MenuEntryClickListener): its news icons are read again. */
class MenuCoroutine(private val fragment: MenuFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.refreshNewsIcons()
    }
}
