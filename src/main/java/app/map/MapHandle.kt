package app.map

import app.geo.MapLocation

/**
 * The app's own wrapper over the ready map the SDK hands to the map screen: the renderer that
 * draws it (map) and the camera moves the screen makes.
 */
class MapHandle(@JvmField val map: MapRenderer) {

    fun moveCamera(location: MapLocation, zoom: Float, animate: Boolean) {
        map.moveCamera(location, zoom, animate, null)
    }
}
