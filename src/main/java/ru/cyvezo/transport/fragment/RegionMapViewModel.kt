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
import app.util.AndroidUtils
import kotlinx.coroutines.launch
import androidx.lifecycle.LiveData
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
    /** The region search text a splash may observe (LiveDataObserver's branch 10); no screen here sets it. */
    val searchText = MutableLiveData<String?>()

    /**
     * Обновляет список карт для города
     */
    suspend fun loadMaps() {
        val logger = DeviceUtils.logger
        logger.log("MODE_SUPPORT", "UPDATE MAPS")

        val currentRegionId = AppConfig.regionId
        val language = DeviceUtils.savedLanguage

        // Загружаем ВСЕ карты этого региона
        val allMaps = (cityExport.mapRepository as MapRepository).getMaps(currentRegionId, language)

        // With no maps, the selection is reset to id 0 and an empty name, and the map support flag
        // is left unchanged.
        if (allMaps.isEmpty()) {
            logger.log("PROBLEM", "MAPS EMPTY")
            selectedMapId.value = 0
            selectedMapName.value = ""
            mapItems.value = allMaps
        } else {
            logger.log("PROBLEM", "MAPS NOT EMPTY")
            val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SecureSettings.regionGroup)
            // Сохранённый город для группы настроек региона
            val savedCityId = AndroidUtils.getPref(0, 0, regionalSettingsGroupName, "city")
            // При нескольких совпадениях берётся последняя карта, иначе первая в списке
            val cityMap = allMaps.lastOrNull { it.id == savedCityId } ?: allMaps[0]

            selectedMapId.value = cityMap.id
            selectedMapName.value = cityMap.name
            mapItems.value = allMaps

            FeatureFlags.setMapSupportEnabled(
                (cityExport.mapRepository as MapRepository).checkMapSupport(AppConfig.regionId, DeviceUtils.savedLanguage)
            )
        }
    }

    /**
     * The fetched regions are stored first, and the selected region is then resolved against that
     * stored list.
     */
    suspend fun updateSelectedRegion() {
        // 1. Получаем список регионов
        val language = DeviceUtils.savedLanguage
        val regions = (cityExport.mapRepository as MapRepository).getRegions(language)
        regionItems.value = regions

        // 2. Ищем выбранный регион (ID хранится в AppConfig)
        val currentRegion = regionItems.value?.firstOrNull { it.id == AppConfig.regionId }
            ?: regionItems.value?.firstOrNull()

        selectedRegionId.value = currentRegion?.id
        selectedRegionName.value = (regionItems.value?.firstOrNull { it.id == selectedRegionId.value } ?: regionItems.value?.firstOrNull())?.name
    }

    fun refreshRegions() {
        // Each call launches a separate coroutine; overlapping refreshes are not prevented here.
        viewModelScope.launch(block = RegionsRefresher(this))
    }

    private fun reload() {
        viewModelScope.launch(block = RegionMapReloader(this, false))
    }

    /** The region screen's names: the regions, the selected region's name, and the loading flag. */
    val regionsData: LiveData<List<RegionItem>>
        get() = regionItems
    val selectionData: LiveData<String>
        get() = selectedRegionName
    val statusData: LiveData<Boolean>
        get() = isLoading

    companion object {
        /** The loads that RegionMapFlowContinuation and RegionMapStateContinuation resume. */
        @JvmStatic
        suspend fun updateSelectedRegion(model: RegionMapViewModel) = model.updateSelectedRegion()

        @JvmStatic
        suspend fun loadMaps(model: RegionMapViewModel) = model.loadMaps()
    }

    /** The loading flag under the name the main activity observes (isLoading). */
    val loading: LiveData<Boolean>
        get() = isLoading

    /** The cities of the region (its maps, one per city), under the main activity's name. */
    val cities: LiveData<List<MapListItem>>
        get() = mapItems

    /** The region list the settings are chosen from, under the main activity's name. */
    val regionSettings: LiveData<List<RegionItem>>
        get() = regionItems

    /**
     * The name of the region whose data is loaded; "" until loadRegionData has loaded it. The
     * main activity empties it after a region change, so its next start loads the new region.
     */
    val regionData = MutableLiveData("")

    /** Loads the current region and its cities (maps), then sets regionData. */
    fun loadRegionData() {
        viewModelScope.launch(block = RegionMapReloader(this, true))
    }

    /** True while loadRegions runs, false once it has finished; null before the first load. */
    val regionsState = MutableLiveData<Boolean?>()

    /** The selected region as loaded (its name), for the splash. */
    val regionState: LiveData<String>
        get() = selectedRegionName

    /** The splash's load of the region data (loadRegionData), reported through regionsState. */
    fun loadRegions() {
        viewModelScope.launch {
            regionsState.value = true
            RegionMapReloader(this@RegionMapViewModel, true).invoke(this)
            regionsState.value = false
        }
    }

    /**
     * Выбирает карту города
     */
    fun selectMap(selectedMapId: Int) {
        // Negative ids, the city already stored in AppConfig and ids missing from mapItems are
        // ignored, so no setting is written for them.
        if (selectedMapId >= 0 && selectedMapId != SecureSettings.getCity()) {
            val selectedMap = mapItems.value?.find { it.id == selectedMapId }
            if (selectedMap != null) {
                val cityId = selectedMap.id
                if (cityId != SecureSettings.getCity()) {
                    SecureSettings.setCity(selectedMap.id, false)
                    this.selectedMapId.value = selectedMap.id
                    this.selectedMapName.value = selectedMap.name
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
        AndroidUtils.putPref(0, group, "settings", "region-group");
        AppConfig.regionGroup = (group);

        AndroidUtils.putPref(0, newRegionId, "settings", "region");
        AppConfig.regionId = (newRegionId)

        SecureSettings.loadRegionalSettings()

        selectedRegionId.value = selected.id
        selectedRegionName.value = selected.name
        // The reload is launched only after the selection LiveData has been set.
        reload()
    }
}
