package ru.cyvezo.transport.api.models.map

/**
 * A feature of service points (e.g. "sells passes"), in the feature group `group`. filter marks
 * features offered as filters, display those shown on a point.
 */
data class MapFeature(
    val id: Int,
    val name: String,
    val group: Int,
    val filter: Boolean = false,
    val display: Boolean = true
)
