package ru.cyvezo.transport.cache.map

/**
 * mid is last and has a default, so positional calls can leave it out.
 */
data class MapItemDB(
    val id: Int,
    val name: String,
    val language: String,
    val updated: Long,
    val region: Int,
    val weight: Int,
    val mid: Long = 0
)
