package app.background

import kotlinx.coroutines.CoroutineScope

/**
 * LiveDataObserver's branch 10: the region search of a splash that observes the region map's search
 * text. This version's splash observes no search text, so nothing reaches it.
 */
class SearchCoroutine(val fragment: SplashFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    }
}
