/*
 * Animates the map camera to fit the bounds with the given paddings and passes a MapCameraCallback
 * for the animation. googleMap must be non-null when this runs, or it throws.
 */
package app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds

class MapBoundsRunnable(
    val mapFragment: MapFragment,
    val bounds: LatLngBounds,
    val padding: Int,
    val topPadding: Int,
    val bottomPadding: Int
) : Runnable {

    override fun run() {
        val map = mapFragment.googleMap!!
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding, topPadding, bottomPadding), MapCameraCallback(mapFragment))
    }
}
