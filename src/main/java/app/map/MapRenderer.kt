package app.map

import app.geo.MapLocation
import app.map.listeners.MarkerClickListener
import app.map.tags.ClusterClickListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.model.LatLngBounds
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * The renderer behind MapHandle: it draws the map's points as clustered markers, moves the
 * camera within the limits the map screen sets, runs the my-location layer and reports taps.
 * GoogleMapRenderer draws on the Google map.
 */
interface MapRenderer {
    /** The camera's zoom level; null while the map has no camera yet. */
    val zoom: Double?

    fun setOnClusterClickListener(listener: ClusterClickListener)

    /** A tap on a point's marker. */
    fun setOnMarkerClickListener(listener: MarkerClickListener)

    /** A tap on the map outside the markers. */
    fun setOnMapClickListener(listener: MarkerClickListener)

    /** The my-location layer takes its fixes from source, which it activates once it is shown. */
    fun setLocationSource(source: LocationSource)

    /** The points as markers, in place of the ones shown. */
    fun setMarkers(tags: List<MapTag>)

    /** The marker of tag drawn as selected and the others as normal; null selects none. */
    fun setSelected(tag: MapTag?)

    /** The camera's target kept inside bounds (none: anywhere) and its zoom between minZoom and maxZoom. */
    fun setCameraLimits(bounds: LatLngBounds?, minZoom: Float, maxZoom: Float)

    /** The camera onto location at zoom; callback hears when an animated move ends. */
    fun moveCamera(location: MapLocation, zoom: Float, animate: Boolean, callback: GoogleMap.CancelableCallback?)
}
