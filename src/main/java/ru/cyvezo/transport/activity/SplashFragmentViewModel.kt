package ru.cyvezo.transport.activity

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiException
import app.errors.ErrorState
import app.settings.FeatureFlags
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.ServerException
import ru.cyvezo.transport.utils.SettingsKeys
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
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The push-token step: null until it is over; false once the token is registered with the
     * backend; true when the splash goes on without a token.
     */
    val registrationState = MutableLiveData<Boolean?>()

    /** True while the configuration of the region loads, false once that is over. */
    val configState = MutableLiveData<Boolean?>()

    /** True while the additional settings of the region load, false once that is over. */
    val settingsState = MutableLiveData<Boolean?>()

    /** True when a virtual card is set up and active; the splash then loads nothing. */
    val virtualCardMode = MutableLiveData<Boolean>()

    /** A failed start-up call whose answer the splash must show (reason is an ApiException). */
    val errorState = MutableLiveData<ErrorState?>()

    private val loadJobs = ArrayList<Job>()

    /**
     * Registers the push token with the backend. A refused or unreachable backend is reported
     * through errorState; any other failure lets the splash go on without a token.
     */
    fun getDeviceToken(token: String) {
        track(viewModelScope.launch {
            try {
                val response = regionsHelper.apiClient.getDeviceToken(token)
                if (response.status != 0) throw ApiException(response.status)
                registrationState.value = false
            } catch (e: ServerException) {
                errorState.value = ErrorState(ApiException(e.code))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                registrationState.value = true
            }
        })
    }

    /**
     * Offline start: the features for an unknown region are taken only while none are stored, so
     * the last online configuration stays in force. Without a connection nothing changes.
     */
    suspend fun getDefaultConfig() {
        try {
            val response = regionsHelper.apiClient.getDefaultConfig()
            if (response.status == 0 && response.data != null && FeatureFlags.appFeatures == null) {
                FeatureFlags.appFeatures = response.data
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The named settings of the region and city, stored as strings in the account file of the
     * region group. They are optional, so a failure only ends the step.
     */
    suspend fun getAdditionalConfig() {
        settingsState.value = true
        try {
            val response = regionsHelper.apiClient.getAdditionalConfig()
            val settings = response.data
            if (response.status == 0 && settings != null) {
                val editor = App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalSettingsGroupName(SecureSettings.regionGroup),
                    Context.MODE_PRIVATE
                ).edit()
                for ((name, value) in settings) editor.putString(name, value)
                editor.commit()
            }
        } catch (_: Exception) {
        }
        settingsState.value = false
    }

    /**
     * Online start: the regions, then the features of the current region and city, which
     * FeatureFlags keeps. A refused or unreachable backend is reported through errorState.
     */
    suspend fun loadConfig() {
        configState.value = true
        try {
            regionsLiveData.value = fetchRegions()
            val response = regionsHelper.apiClient.loadConfig()
            if (response.status != 0) throw ApiException(response.status)
            response.data?.let { FeatureFlags.appFeatures = it }
            App.offlineMode = false
        } catch (e: ServerException) {
            errorState.value = ErrorState(ApiException(e.code))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorState.value = ErrorState(ApiException(-1))
        }
        configState.value = false
    }

    /** The splash has shown an error: running start-up calls stop and the loader goes away. */
    suspend fun cancelLoading() {
        synchronized(loadJobs) { loadJobs.toList().also { loadJobs.clear() } }.forEach { it.cancel() }
        showLoader.value = false
    }

    /** The splash is over: the loader goes away and the app counts as ready. */
    suspend fun completeSplash() {
        showLoader.value = false
        isAppReady.value = true
    }

    private fun track(job: Job) {
        synchronized(loadJobs) { loadJobs.add(job) }
        job.invokeOnCompletion { synchronized(loadJobs) { loadJobs.remove(job) } }
    }

}
