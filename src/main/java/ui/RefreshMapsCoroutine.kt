package ui

import app.map.tags.MapTagsLoadCoroutine
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.SecureSettings
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.MapFragmentViewModel

/**
 * Loads the map of the selected city (the stored city of the region, else its first map) from the
 * backend, keeps it in Room (map, map_group, map_feature, map_tag, map_tag_ref) and publishes it
 * with the points that pass the selected features. A failure sets mapFailed.
 */
class RefreshMapsCoroutine(private val model: MapFragmentViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = model.cityExport.mapRepository
        val regionId = AppConfig.regionId
        val language = DeviceUtils.savedLanguage
        try {
            val maps = repository.getMaps(regionId, language)
            val city = maps.firstOrNull { it.id == SecureSettings.getCity() } ?: maps.firstOrNull()
            if (city == null) {
                model.mapItem.value = null
                return
            }
            model.selectedCity = city
            model.cityId.value = city.id
            model.cityName.value = city.name
            val map = repository.getMap(city.id, language)
            repository.storeMap(regionId, language, map)
            val tags = MapTagsLoadCoroutine(repository, map.id, regionId, language, model.features.value)(scope)
            model.mapFailed.value = false
            model.mapItem.value = map.copy(tags = tags)
        } catch (e: Exception) {
            model.mapFailed.value = true
        }
    }
}
