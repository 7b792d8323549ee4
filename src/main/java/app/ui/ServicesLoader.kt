package app.ui

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.ServicesViewModel

/**
 * Reads the region's online services into the model: services holds them all, visibleServices
 * those with a page to open. isLoading is true while it runs; a failed read leaves the last lists.
 */
class ServicesLoader(private val model: ServicesViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.isLoading.value = true
        try {
            val items = model.cityExport.serviceRepository.loadServices()
            model.services.value = items
            model.visibleServices.value = items.filter { !it.url.isNullOrEmpty() }
        } catch (e: Exception) {
        }
        model.isLoading.value = false
    }
}
