package ru.cyvezo.transport.cache.map

/**
 * tid and fid are both Long, so a positional swap compiles unnoticed.
 */
data class MapTagRefItemDB(
    val tid: Long,
    val fid: Long,
    val rid: Long = 0
)
