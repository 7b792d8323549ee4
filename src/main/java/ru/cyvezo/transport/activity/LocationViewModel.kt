package ru.cyvezo.transport.activity

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import ru.cyvezo.transport.App

/**
 * The device location for the screens of location mode, shared by the activity's fragments. The
 * splash starts the updates; locationData holds the last known location and then every update.
 */
class LocationViewModel : ViewModel() {

    val locationData = MutableLiveData<Location>()

    private var locationClient: FusedLocationProviderClient? = null

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { locationData.postValue(it) }
        }
    }

    /**
     * Starts once, and only when both fine and coarse permissions are granted; without them no
     * location arrives. Updates come every 10 s, and no faster than every 5 s, at balanced power.
     */
    fun startLocationUpdates() {
        if (locationClient != null) return
        if (ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val client = LocationServices.getFusedLocationProviderClient(App.appContext)
        locationClient = client
        val locationRequest = LocationRequest.create().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
        client.lastLocation.addOnSuccessListener { location: Location? ->
            try {
                // Null locations are skipped, and errors from setting the value are swallowed.
                if (location != null) locationData.value = location
            } catch (ignore: Exception) {
            }
        }
        client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
    }

    override fun onCleared() {
        try {
            locationClient?.removeLocationUpdates(locationCallback)
        } catch (ignore: Exception) {
        }
        super.onCleared()
    }
}
