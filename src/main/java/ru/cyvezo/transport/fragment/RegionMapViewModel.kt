package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.map.tags.MapRepository
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import app.ui.RegionMapReloader
import app.ui.RegionsRefresher
import kotlinx.coroutines.launch
import org.spongycastle.crypto.digests.a_2
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.utils.SettingsKeys

class RegionMapViewModel(val cityExport: CityExport) : ViewModel() {

    val mapItems = MutableLiveData<List<MapListItem>>()
    val selectedMapId = MutableLiveData<Int>()
    val selectedMapName = MutableLiveData<String>()
    val mapsError = MutableLiveData<String>()

    val regionItems = MutableLiveData<List<RegionItem>>()
    val selectedRegionId = MutableLiveData<Int>()
    val selectedRegionName = MutableLiveData<String>("")
    val regionsError = MutableLiveData<String>()
    val isLoading = MutableLiveData(false)
    val regionsLoading = MutableLiveData<Boolean>()

    /**
     * Обновляет список карт для города
     */
    suspend fun loadMaps() {
        val logger = DeviceUtils.getLogger()
        logger.log("MODE_SUPPORT", "UPDATE MAPS")

        val currentRegionId = AppConfig.selectedRegionId
        val language = DeviceUtils.getSavedLanguage()

        // Загружаем ВСЕ карты этого региона
        val allMaps = (cityExport.mapRepository as MapRepository).getMaps(currentRegionId, language)

        // With no maps, the selection is reset to id 0 and an empty name, and the map support flag
        // is left unchanged.
        if (allMaps.isEmpty()) {
            logger.log("PROBLEM", "MAPS EMPTY")
            selectedMapId.k(0)
            selectedMapName.k("")
            mapItems.k(allMaps)
        } else {
            logger.log("PROBLEM", "MAPS NOT EMPTY")
            val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SecureSettings.getRegionGroup())
            // Сохранённый город для группы настроек региона
            val savedCityId = a_2.c(0, 0, regionalSettingsGroupName, "city")
            // При нескольких совпадениях берётся последняя карта, иначе первая в списке
            val cityMap = allMaps.lastOrNull { it.id == savedCityId } ?: allMaps[0]

            selectedMapId.k(cityMap.id)
            selectedMapName.k(cityMap.name)
            mapItems.k(allMaps)

            FeatureFlags.setMapSupportEnabled(
                (cityExport.mapRepository as MapRepository).checkMapSupport(AppConfig.selectedRegionId, DeviceUtils.getSavedLanguage())
            )
        }
    }

    /**
     * The fetched regions are stored first, and the selected region is then resolved against that
     * stored list.
     */
    suspend fun updateSelectedRegion() {
        // 1. Получаем список регионов
        val language = DeviceUtils.getSavedLanguage()
        val regions = (cityExport.mapRepository as MapRepository).getRegions(language)
        regionItems.k(regions)

        // 2. Ищем выбранный регион (ID хранится в AppConfig)
        val currentRegion = regionItems.d()?.first { it.id == AppConfig.selectedRegionId }
            ?: regionItems.d()?.first()

        selectedRegionId.k(currentRegion?.id)
        selectedRegionName.k((regionItems.d()?.first { it.id == selectedRegionId.d() } ?: regionItems.d()?.first())?.name)
    }

    fun refreshRegions() {
        // Each call launches a separate coroutine; overlapping refreshes are not prevented here.
        viewModelScope.launch(block = RegionsRefresher(this))
    }

    private fun reload() {
        viewModelScope.launch(block = RegionMapReloader(this, false))
    }

    /**
     * Выбирает карту города
     */
    fun selectMap(selectedMapId: Int) {
        // Negative ids, the city already stored in AppConfig and ids missing from mapItems are
        // ignored, so no setting is written for them.
        if (selectedMapId >= 0 && selectedMapId != AppConfig.instance.getCity()) {
            val selectedMap = mapItems.d()?.find { it.id == selectedMapId }
            if (selectedMap != null) {
                val cityId = selectedMap.id
                if (cityId != AppConfig.instance.getCity()) {
                    SecureSettings.setCity(selectedMap.id, false)
                    this.selectedMapId.k(selectedMap.id)
                    this.selectedMapName.k(selectedMap.name)
                }
            }
        }
    }

    /**
     * Group and region are saved and mirrored into AppConfig before regional settings are loaded,
     * so that load and the later reload run with the new region.
     */
    fun selectRegion(selected: RegionItem) {
        val newRegionId = selected.id

        val group = selected.group;
        a_2.p(0, group, "settings", "region-group");
        AppConfig.selectedGroup = (group);

        a_2.p(0, newRegionId, "settings", "region");
        AppConfig.selectedRegionId = (newRegionId)

        SecureSettings.loadRegionalSettings()

        selectedRegionId.k(selected.id)
        selectedRegionName.k(selected.name)
        // The reload is launched only after the selection LiveData has been set.
        reload()
    }
}
