/*
 * Keeps the map screen's state: the selected city, its features and location data. Construction
 * builds a location request. Only when both fine and coarse location permissions are granted, it
 * asks for the last known location and for periodic updates on the main looper; it then always
 * calls refresh. Feature edits update the features list and launch AddFeatureCoroutine, and city
 * selection stores the city and launches RefreshMapsCoroutine. onCleared stops location updates
 * with the same callback instance registered at construction.
 */
package ru.cyvezo.transport.fragment

import android.Manifest
import android.location.Location
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import ru.cyvezo.transport.App
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.map.MapDetails
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapListItem
import app.settings.SecureSettings
import app.ui.CallbackDispatcher
import ui.AddFeatureCoroutine
import ui.LocationCallbackAdapter
import ui.RefreshMapsCoroutine

class MapFragmentViewModel (val cityExport: CityExport): ViewModel() {
    /**
     * addFeature and removeFeature pass this to AddFeatureCoroutine. Nothing in this class assigns
     * it, and selectCity leaves it unchanged.
     */
    var selectedCity: MapListItem? = null
    val cityLiveData = MutableLiveData<Any?>()
    val features = MutableLiveData<List<MapFeature>>()
    val featuresCount = MutableLiveData<Int>()
    val locationData = MutableLiveData<Any?>()
    val cityName = MutableLiveData("")
    val cityId = MutableLiveData<Int>()
    /** The selected city's map with the points that pass the selected features. */
    val mapItem = MutableLiveData<MapDetails?>()
    /** True when the last load of the map failed. */
    val mapFailed = MutableLiveData(false)
    val locationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(App.appContext)
    /**
     * Kept as a field so onCleared can remove the same callback object that init registered.
     */
    private val locationCallback = LocationCallbackAdapter(this, 0)

    init {

        val locationRequest = LocationRequest.create().apply {
            // Updates come about every 10 s, but no faster than every 5 s.
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
        if (ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationClient.lastLocation
                .addOnSuccessListener(CallbackDispatcher(this, 8)::invoke)

            locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
        // Runs with or without location permission, so the map loads even when no location is
        // available.
        this.refresh()
    }


    /** Appends the feature and reloads the features for the selected city. */
    fun addFeature(feature: MapFeature) {
        // The new item is appended to a copy, so duplicates are kept and the list is assigned as a
        // fresh value.
        val list = (features.value?.toMutableList() ?: ArrayList<MapFeature>()).also { it.add(feature) }
        features.value = list
        val city = selectedCity
        viewModelScope.launch(block = AddFeatureCoroutine(city, this@MapFragmentViewModel))
    }

    /** Removes features with the same id and reloads the features for the selected city. */
    fun removeFeature(feature: MapFeature) {
        val list = features.value?.toMutableList() ?: ArrayList<MapFeature>()
        // Every feature with the same id is dropped. If none matches, the list is unchanged but
        // the reload still runs.
        features.value = list.filter { it.id != feature.id }
        val city = selectedCity
        viewModelScope.launch(block = AddFeatureCoroutine(city, this@MapFragmentViewModel))
    }

    /** Sets the city id and name, stores the city and refreshes. */
    fun selectCity(city: MapListItem) {
        cityId.value = city.id
        cityName.value = city.name
        if (cityId.value != null) {
            val id = cityId.value!!
            SecureSettings.setCity(id, false)
            refresh()
        }
    }

    fun refresh() {
        // Each call launches its own coroutine; earlier ones are not cancelled here.
        viewModelScope.launch(block = RefreshMapsCoroutine(this@MapFragmentViewModel))
    }

    override fun onCleared() {
        locationClient.removeLocationUpdates(locationCallback)
        super.onCleared()
    }
}
