package ru.cyvezo.transport.api.models.map

/** A map of a region; each map is one city, so its id is the city id. */
data class MapListItem(
    val id: Int,
    val name: String
)
