/*
 * Holds the location screen's state as LiveData and fills it through two suspend loaders in the
 * companion object. loadMaps fetches the city maps for the current region and picks the city
 * stored in the regional settings group, falling back to the first. loadRegions refreshes and
 * reads the regions and picks the one matching AppConfig.regionId, again falling back to the
 * first. Both write value directly, so they must run on the main thread. Both read region and
 * language from global settings rather than from this object's fields.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.App
import app.map.tags.MapRepository
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.utils.SettingsKeys
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.SecureSettings

class LocationFragmentViewModel(val cityExport: CityExport): ViewModel() {
    private val initialFlag = MutableLiveData(true)
    val selectedCityFlag =  MutableLiveData<Boolean>()
    val isLoading = MutableLiveData(false)
    val hasMaps = MutableLiveData(false)
    val hasRegions = MutableLiveData<Boolean>(false)
    val hasGroups = MutableLiveData<Boolean>(false)
    val regionSelected = MutableLiveData<Boolean>(false)
    val groupSelected = MutableLiveData<Int?>()


    val regions = MutableLiveData<List<RegionItem>?>()
    val selectedRegionName = MutableLiveData<String?>("")
    val selectedGroup = MutableLiveData<Int?>()
    val selectedRegionId = MutableLiveData<Int?>()


    val mapItems = MutableLiveData<List<MapListItem>>()
    val cityName = MutableLiveData("")
    val cityId = MutableLiveData<Int>()
    /**
     * Both saved values are read once, when the view model is built, and the loaders do not
     * re-read them.
     */
    var savedRegionId = AppConfig.regionId
    var savedCityId = SecureSettings.let { settings ->
        SecureSettings.regionGroup
        settings.getCity()
    }

     companion object {
        /** Loads the map list and selects the city saved for the current region group, or the first one. */
        @JvmStatic
        suspend fun loadMaps(vm: LocationFragmentViewModel) {
            DeviceUtils.logger.log("Location", "start getMaps")
            // Unless a user id is stored or the user is unregistered without a key, the map list
            // and city are cleared and nothing is fetched.
            if (!SecureSettings.checkUserIdStored() && !SecureSettings.isUnregisteredWithoutKey()) {
                vm.mapItems.value = emptyList()
                vm.cityId.value = 0
                vm.cityName.value = ""
                return
            }
            val items = vm.cityExport.mapRepository.getMaps(AppConfig.regionId, DeviceUtils.savedLanguage)
            vm.mapItems.value = items
            if (items.isNotEmpty()) {
                val selected = try {
                    // The stored city id (default 0) is read inside the predicate. For items [5,
                    // 7], a stored 7 picks 7, while a stored 9 makes first throw and the catch
                    // picks 5.
                    items.first {
                        it.id == App.appContext
                            .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SecureSettings.regionGroup), 0)
                            .getInt("city", 0)
                    }
                } catch (e: NoSuchElementException) {
                    items.first()
                }
                vm.cityId.value = selected.id
                vm.cityName.value = selected.name
            } else {
                vm.cityId.value = 0
                vm.cityName.value = ""
            }
            DeviceUtils.logger.log("Location", "end getMaps")
        }

        /** Refreshes and loads the regions, then selects the default region with its name and group. */
        @JvmStatic
        suspend fun loadRegions(vm: LocationFragmentViewModel) {
            DeviceUtils.logger.log("Location", "start getRegions")
            (vm.cityExport.mapRepository as MapRepository).refreshRegions(DeviceUtils.savedLanguage)
            vm.regions.value = (vm.cityExport.mapRepository as MapRepository).getRegions(DeviceUtils.savedLanguage)
            DeviceUtils.logger.log("REgions", vm.regions.value?.size.toString())

            // For regions [3, 8], a regionId of 8 selects 8 and a regionId of 4 selects 3. Name
            // and group come from the same selection, and an empty or null list leaves all three
            // null.
            val region = vm.regions.value?.firstOrNull { it.id == AppConfig.regionId }
                ?: vm.regions.value?.firstOrNull()
            vm.selectedRegionId.value = region?.id
            vm.selectedRegionName.value = (vm.regions.value?.firstOrNull { it.id == vm.selectedRegionId.value }
                ?: vm.regions.value?.firstOrNull())?.name
            vm.selectedGroup.value = (vm.regions.value?.firstOrNull { it.id == vm.selectedRegionId.value }
                ?: vm.regions.value?.firstOrNull())?.group
            DeviceUtils.logger.log("Location", "end getRegions")
        }
    }

}
