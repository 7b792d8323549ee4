package app.ui

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.maps.LocationSource
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.BaseActivity

/**
 * Feeds the map's my-location layer with the map screen's location fixes once the layer has
 * activated it. With the device's location services off no fix can come, and the user is asked to
 * turn them on.
 */
class MapController(private val fragment: MapFragment) {

    /** The layer's listener, set while the layer is active. */
    @JvmField
    var listener: LocationSource.OnLocationChangedListener? = null

    fun activate() {
        val manager = fragment.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            (fragment.requireActivity() as BaseActivity).showMessage(0, fragment.getString(R.string.hint_geoservice_disabled))
            return
        }
        fragment.lastLocation?.let { show(it) }
    }

    fun show(location: Location) {
        if (fragment.isActivated) listener?.onLocationChanged(location)
    }
}
