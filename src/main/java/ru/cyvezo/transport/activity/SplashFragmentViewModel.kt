package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.api.ApiException
import helpers.RegionsHelper
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.utils.MigrationHelperImpl
import app.settings.SecureSettings

class SplashFragmentViewModel(
    val cityExport: CityExport,
    val migrationHelper: MigrationHelperImpl,
    val regionsHelper: RegionsHelper
) : ViewModel() {

    val regionsLiveData = MutableLiveData<List<RegionItem>>()

    val isAppReady = MutableLiveData(
        App.ready
    )
    val showLoader = MutableLiveData(true)
    /**
     * These start values are read once, when the model is created. Later changes to settings or
     * migration state are not picked up.
     */
    val migrationRequired = MutableLiveData(migrationHelper.checkMigrateRequired())
    val showOnboarding = MutableLiveData(!SecureSettings.checkUserIdStored())
    val showTutorial = MutableLiveData(SecureSettings.isPinSecure() && SecureSettings.isCtrlMagicEmpty())

    suspend fun fetchRegions(): List<RegionItem> {

        // An empty list means either no regions or a failed call, including a non-zero status.
        // Callers cannot tell the two apart.
        return try {
            val response = regionsHelper.apiClient.getRegions()
            if (response.status != 0) throw ApiException(response.status)
            response.data?.regions ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

}
