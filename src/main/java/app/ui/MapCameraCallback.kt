package app.ui

import com.google.android.gms.maps.GoogleMap

/** The end of the camera's move onto the map's bounds: a zoom past maxZoom (a city with one point) snaps back. */
class MapCameraCallback(val mapFragment: MapFragment) : GoogleMap.CancelableCallback {
    override fun onCancel() {}

    override fun onFinish() {
        ZoomClampCallback(mapFragment).onFinish()
    }
}
