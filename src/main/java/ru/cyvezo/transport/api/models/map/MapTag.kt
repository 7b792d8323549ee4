package ru.cyvezo.transport.api.models.map

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * A service or sales point: status false means closed now; features are MapFeature ids. It is a
 * marker of the map's clusters at lat and lng.
 */
data class MapTag(
    val name: String,
    val address: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    val status: Boolean,
    val features: List<Int>
) : ClusterItem {
    override fun getPosition(): LatLng = LatLng(lat, lng)

    override fun getTitle(): String = name

    override fun getSnippet(): String = address

    override fun getZIndex(): Float? = null
}
