/*
 * Loads the region map for the saved language and publishes it as the view model's region list,
 * through a shared result holder.
 */
package app.ui

import kotlin.jvm.internal.Ref
import app.settings.DeviceUtils
import ru.cyvezo.transport.fragment.RegionMapViewModel

class RegionMapLoadJob(
    private val resultHolder: Ref.ObjectRef<Any?>,
    private val model: RegionMapViewModel
) {
    suspend fun run() {
        try {
            // If loading throws, regionItems is left unchanged.
            val language = DeviceUtils.savedLanguage
            resultHolder.element = model.cityExport.mapRepository.loadMap(language)
        } catch (e: Exception) {
            // loading is best-effort; a failure leaves the result unset
            return
        }

        try {
            val mapItems = resultHolder.element
            // A null result clears the list; a value that is not a List makes the cast throw, and
            // that exception is ignored.
            @Suppress("UNCHECKED_CAST")
            model.regionItems.value = mapItems as List<ru.cyvezo.transport.api.models.info.RegionItem>?
        } catch (e: Exception) {
            // ignored
        }
    }
}
