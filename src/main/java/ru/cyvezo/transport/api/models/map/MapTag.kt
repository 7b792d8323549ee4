package ru.cyvezo.transport.api.models.map

/** A service or sales point: status false means closed now; features are MapFeature ids. */
data class MapTag(
    val name: String,
    val address: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    val status: Boolean,
    val features: List<Int>
)
