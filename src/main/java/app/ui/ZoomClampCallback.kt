/*
 * After a camera animation finishes, moves the camera back to the fragment's maxZoom if the
 * animation ended zoomed past it; a cancelled animation is left alone.
 */
package app.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap

class ZoomClampCallback(val mapFragment: MapFragment) : GoogleMap.CancelableCallback {
    override fun onCancel() {}

    override fun onFinish() {
        val googleMap = mapFragment.googleMap!!
        if (googleMap.cameraPosition.zoom > mapFragment.maxZoom) {
            mapFragment.googleMap!!.moveCamera(CameraUpdateFactory.zoomTo(mapFragment.maxZoom))
        }
    }
}
