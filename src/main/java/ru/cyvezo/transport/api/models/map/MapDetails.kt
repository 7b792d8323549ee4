package ru.cyvezo.transport.api.models.map

/** One map with its feature groups, features and points. */
data class MapDetails(
    val id: Int,
    val name: String,
    val groups: List<MapGroup> = emptyList(),
    val features: List<MapFeature> = emptyList(),
    val tags: List<MapTag> = emptyList()
)
