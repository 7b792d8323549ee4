package app.map.tags

import app.geo.MapLocation
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import ru.cyvezo.transport.api.models.map.MapTag

/** A tap on a cluster of markers: action gets the cluster's centre. kind tells the map screen's listeners apart. */
class ClusterClickListener(val action: (Any?) -> Any, val kind: Int) : ClusterManager.OnClusterClickListener<MapTag> {
    override fun onClusterClick(cluster: Cluster<MapTag>): Boolean {
        action(MapLocation(cluster.position.latitude, cluster.position.longitude))
        return true
    }
}
