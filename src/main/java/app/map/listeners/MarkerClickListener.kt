package app.map.listeners

import app.geo.MapLocation
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * A tap on a point's marker (action gets its MapTag) or on the map outside the markers (action gets
 * the MapLocation). kind tells the map screen's listeners apart.
 */
class MarkerClickListener(val action: (Any?) -> Any, val kind: Int) :
    ClusterManager.OnClusterItemClickListener<MapTag>, GoogleMap.OnMapClickListener {

    override fun onClusterItemClick(item: MapTag): Boolean {
        action(item)
        return true
    }

    override fun onMapClick(point: LatLng) {
        action(MapLocation(point.latitude, point.longitude))
    }
}
