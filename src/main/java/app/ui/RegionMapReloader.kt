package app.ui

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.RegionMapViewModel

/**
 * Loads the selected region and its cities (maps) into the model, with isLoading true while it
 * runs. A failed region list is published as regionsError, failed maps as mapsError. With
 * publishRegion the loaded region's name also becomes regionData (loadRegionData), which marks
 * the region's data as loaded; a region selection (reload) leaves it.
 */
class RegionMapReloader(
    private val model: RegionMapViewModel,
    private val publishRegion: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.isLoading.value = true
        var regionLoaded = false
        try {
            model.updateSelectedRegion()
            regionLoaded = true
        } catch (e: Exception) {
            model.regionsError.value = e.message ?: ""
        }
        try {
            model.loadMaps()
        } catch (e: Exception) {
            model.mapsError.value = e.message ?: ""
        }
        if (publishRegion && regionLoaded) {
            model.regionData.value = model.selectedRegionName.value ?: ""
        }
        model.isLoading.value = false
    }
}
