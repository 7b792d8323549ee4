package ru.cyvezo.transport

import android.location.Location
import app.geo.MapLocation
import app.map.MapRenderer
import app.map.listeners.MarkerClickListener
import app.map.tags.ClusterClickListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * Stand-in for the map renderer (the Google map, which needs Play services that a run here lacks).
 * The steps driver hands it to the map screen where the SDK hands the ready map, wrapped in the
 * app's MapHandle. It takes the markers, the camera limits and moves, the selection and the
 * my-location fixes, keeps the camera within the limits as the renderer does, and prints each; a
 * user's tap on a marker (tapMarker) goes to the screen's marker listener. An animated move ends at
 * once, so its callback hears the end.
 */
class MapRendererStandIn : MapRenderer {
    var markers: List<MapTag> = emptyList()
        private set
    private var markerListener: MarkerClickListener? = null
    private var bounds: LatLngBounds? = null
    private var minZoom = 2f
    private var maxZoom = 21f
    private var camera: LatLng? = null

    override var zoom: Double? = null
        private set

    override fun setOnClusterClickListener(listener: ClusterClickListener) {}

    override fun setOnMarkerClickListener(listener: MarkerClickListener) {
        markerListener = listener
    }

    override fun setOnMapClickListener(listener: MarkerClickListener) {}

    override fun setLocationSource(source: LocationSource) {
        println("== map: my-location layer on")
        source.activate { fix: Location -> println("== map: my location ${fix.latitude},${fix.longitude}") }
    }

    override fun setMarkers(tags: List<MapTag>) {
        markers = tags
        println("== map: ${tags.size} markers: " + tags.joinToString("; ") { "${it.name} (${it.lat},${it.lng})" })
    }

    override fun setSelected(tag: MapTag?) {
        println("== map: selected marker " + (tag?.name ?: "none"))
    }

    override fun setCameraLimits(bounds: LatLngBounds?, minZoom: Float, maxZoom: Float) {
        this.bounds = bounds
        this.minZoom = minZoom
        this.maxZoom = maxZoom
        println("== map: camera limits " + (bounds?.let { "${it.southwest.latitude},${it.southwest.longitude} to ${it.northeast.latitude},${it.northeast.longitude}" } ?: "none") + ", zoom $minZoom to $maxZoom")
    }

    override fun moveCamera(location: MapLocation, zoom: Float, animate: Boolean, callback: GoogleMap.CancelableCallback?) {
        val b = bounds
        val lat = if (b == null) location.lat else location.lat.coerceIn(b.southwest.latitude, b.northeast.latitude)
        val lng = if (b == null) location.lng else location.lng.coerceIn(b.southwest.longitude, b.northeast.longitude)
        camera = LatLng(lat, lng)
        this.zoom = zoom.coerceIn(minZoom, maxZoom).toDouble()
        println("== map: camera $lat,$lng zoom ${this.zoom}" + (if (animate) " (animated)" else ""))
        if (animate) callback?.onFinish()
    }

    /** A user's tap on the marker named name. */
    fun tapMarker(name: String): Boolean {
        val tag = markers.firstOrNull { it.name == name } ?: markers.firstOrNull { it.name.contains(name) } ?: return false
        markerListener?.onClusterItemClick(tag)
        return true
    }
}
