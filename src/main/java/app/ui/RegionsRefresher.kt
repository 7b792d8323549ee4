package app.ui

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.RegionMapViewModel

/**
 * Reads the region list again and resolves the selected region in it (refreshRegions). A failure
 * is published as regionsError; regionsLoading is true while it runs.
 */
class RegionsRefresher(private val model: RegionMapViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.regionsLoading.value = true
        try {
            model.updateSelectedRegion()
        } catch (e: Exception) {
            model.regionsError.value = e.message ?: ""
        }
        model.regionsLoading.value = false
    }
}
