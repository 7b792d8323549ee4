package ui

import app.map.tags.MapTagsLoadCoroutine
import app.settings.AppConfig
import app.settings.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.fragment.MapFragmentViewModel

/**
 * The points of city's stored map that pass the selected features (read from Room), published in
 * place of the shown ones; featuresCount is the number of selected features. Without a city
 * nothing is loaded.
 */
class AddFeatureCoroutine(private val city: MapListItem?, private val model: MapFragmentViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val selected = model.features.value ?: emptyList()
        model.featuresCount.value = selected.size
        val map = model.mapItem.value ?: return
        if (city == null) return
        val tags = MapTagsLoadCoroutine(model.cityExport.mapRepository, city.id, AppConfig.regionId, DeviceUtils.savedLanguage, selected)(scope)
        model.mapItem.value = map.copy(tags = tags)
    }
}
