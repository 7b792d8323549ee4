/*
 * Handles map events for a MapFragment, with one behaviour per index. Index 0 receives the ready
 * map, 1 loads data for a tapped tag, 2 zooms into a clicked cluster, and any other index selects
 * a city. Index 0 must run first, because it stores the MapHandle that index 2 reads and wires the
 * cluster listener back to a new MapCallback with index 2. It then marks the map ready and starts
 * the initial load.
 */
package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.lifecycleScope
import app.geo.MapLocation
import app.map.MapHandle
import app.map.listeners.MarkerClickListener
import app.map.tags.ClusterClickListener
import app.settings.AppLogger
import app.settings.DeviceUtils
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.map.MapTag
import ru.cyvezo.transport.R

class MapCallback(val host: MapFragment, val index: Int) : (Any?) -> Any {

    override fun invoke(o: Any?): Any {
        val fragment = host
        when (index) {
            0 -> {
                val mapHandle = o as MapHandle
                fragment.mapHandle = mapHandle
                mapHandle.map.setOnClusterClickListener(ClusterClickListener(MapCallback(fragment, 2), 9))
                fragment.mapHandle?.let { it.map.setOnMarkerClickListener(MarkerClickListener(MapOwnerListener(fragment, 0), 2)) }
                fragment.mapHandle?.let { it.map.setLocationSource(LocationSourceCallback(fragment, 1)) }
                fragment.mapHandle?.let { it.map.setOnMapClickListener(MarkerClickListener(MapOwnerListener(fragment, 1), 1)) }
                // mapReady is set only after all four listeners are installed, and before the load
                // coroutine starts.
                fragment.mapReady = true
                fragment.lifecycleScope.launch(block = MapLoadCoroutine(fragment, null))
                return Unit
            }
            1 -> {
                val tag = o as MapTag
                var hasInternet = false
                // Internet availability is read from the active network's capabilities. No active
                // network, no capabilities, or any exception thrown during the check all count as
                // offline.
                try {
                    val context = App.appContext
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                    hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
                } catch (exception: Exception) {
                    AppLogger.log(DeviceUtils, "INTERNET CHECK", "EXCEPTION")
                    hasInternet = false
                }

                val f = fragment
                // When online, the loading indicator is shown before the load for the tag's
                // latitude and longitude is launched. When offline, only a message is shown.
                if (hasInternet) {
                    f.showLoading()
                    try {
                        f.lifecycleScope.launch(block = MapTagLoadCoroutine(f, tag.lat, tag.lng, null, null))
                    } catch (nullPointerException: NullPointerException) {
                    }
                } else {
                    (f.requireActivity() as BaseActivity).showMessage(0, f.getString(R.string.no_internet_connection))
                }
                return Unit
            }
            2 -> {
                val location = o as MapLocation
                AppLogger.log(DeviceUtils, "OpenMap", "Clusterlocatin = $location")
                val mapHandle = fragment.mapHandle
                if (mapHandle != null) {
                    // The camera moves, with animation, one zoom level in toward the cluster's
                    // location; for example, a current zoom of 14.0 moves to 15.0f. If there is no
                    // handle or the map reports no zoom, the camera does not move.
                    var zoom: Double? = null
                    val currentZoom = mapHandle.map.zoom
                    if (currentZoom != null) {
                        zoom = currentZoom + 1
                    }
                    zoom?.let { mapHandle.moveCamera(location, it.toFloat(), true) }
                }
                return Unit
            }
            else -> {
                val item = o as MapListItem
                // The flag is set before the view model is told about the selected city.
                fragment.citySelected = true
                fragment.getMapViewModel().selectCity(item)
                return Unit
            }
        }
    }
}
