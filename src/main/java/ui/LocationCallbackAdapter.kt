package ui

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import ru.cyvezo.transport.fragment.MapFragmentViewModel

/** The location updates of the map screen's view model: each fix becomes its locationData. kind tells the callbacks apart. */
class LocationCallbackAdapter(private val model: MapFragmentViewModel, private val kind: Int) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        result.lastLocation?.let { model.locationData.value = it }
    }
}
