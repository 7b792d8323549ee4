package ru.cyvezo.transport.cache.map

/**
 * lat and lng are both Double, so swapping them positionally still compiles.
 */
data class MapTagItemDB(
    val name: String,
    val address: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    val status: Boolean,
    val mid: Long,
    val tid: Long = 0
)
