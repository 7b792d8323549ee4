/*
 * Shows map points as clustered markers on a GoogleMap and passes camera settings straight to it.
 * The init block makes the ClusterManager the map's camera-idle and marker-click listener, so
 * clustering reruns when the camera stops and marker taps reach the listeners set through this
 * class. setMarkers replaces the manager's items and reclusters; setSelected then recolours the
 * markers its renderer has drawn. Camera limits and moves go directly to googleMap.
 */
package app.map

import android.annotation.SuppressLint
import android.content.Context
import app.geo.MapLocation
import app.map.listeners.MarkerClickListener
import app.map.tags.ClusterClickListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * The renderer of the builds with Google services: the points as markers of a ClusterManager on the
 * Google map, which groups near markers into clusters by the camera's zoom.
 */
class GoogleMapRenderer(context: Context, @JvmField val googleMap: GoogleMap) : MapRenderer {

    @JvmField
    val clusterManager = ClusterManager<MapTag>(context, googleMap)

    @JvmField
    val clusterRenderer = DefaultClusterRenderer(context, googleMap, clusterManager)

    @JvmField
    val defaultIcon: BitmapDescriptor = BitmapDescriptorFactory.defaultMarker()

    private val selectedIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)

    init {
        // setSelected looks markers up in clusterRenderer, so the manager must draw with this same
        // renderer.
        clusterManager.renderer = clusterRenderer
        // Without this, the manager would not recluster after zoom changes.
        googleMap.setOnCameraIdleListener(clusterManager)
        googleMap.setOnMarkerClickListener(clusterManager)
        googleMap.uiSettings.isMapToolbarEnabled = false
    }

    override val zoom: Double?
        get() = googleMap.cameraPosition.zoom.toDouble()

    override fun setOnClusterClickListener(listener: ClusterClickListener) = clusterManager.setOnClusterClickListener(listener)

    override fun setOnMarkerClickListener(listener: MarkerClickListener) = clusterManager.setOnClusterItemClickListener(listener)

    override fun setOnMapClickListener(listener: MarkerClickListener) = googleMap.setOnMapClickListener(listener)

    @SuppressLint("MissingPermission")
    override fun setLocationSource(source: LocationSource) {
        googleMap.setLocationSource(source)
        // Without the location permission the layer stays off and the source is never activated.
        try {
            // Setting this throws SecurityException without the location permission; the source
            // set above stays in place.
            googleMap.isMyLocationEnabled = true
        } catch (e: SecurityException) {
        }
    }

    override fun setMarkers(tags: List<MapTag>) {
        clusterManager.clearItems()
        clusterManager.addItems(tags)
        // The items only reach the map once cluster() runs.
        clusterManager.cluster()
    }

    override fun setSelected(tag: MapTag?) {
        for (item in clusterManager.algorithm.items) {
            // Items drawn inside a cluster have no marker of their own, so getMarker gives null
            // and they are skipped; a null tag gives every marker defaultIcon.
            clusterRenderer.getMarker(item)?.setIcon(if (item == tag) selectedIcon else defaultIcon)
        }
    }

    override fun setCameraLimits(bounds: LatLngBounds?, minZoom: Float, maxZoom: Float) {
        googleMap.setLatLngBoundsForCameraTarget(bounds)
        googleMap.setMinZoomPreference(minZoom)
        googleMap.setMaxZoomPreference(maxZoom)
    }

    override fun moveCamera(location: MapLocation, zoom: Float, animate: Boolean, callback: GoogleMap.CancelableCallback?) {
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(location.lat, location.lng), zoom)
        // The callback is used only when the move is animated.
        if (animate) googleMap.animateCamera(update, callback) else googleMap.moveCamera(update)
    }
}
