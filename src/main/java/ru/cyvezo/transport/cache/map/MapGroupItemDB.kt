package ru.cyvezo.transport.cache.map

/**
 * gid is 0 when omitted and still counts in equals and hashCode.
 */
data class MapGroupItemDB(
    val id: Int,
    val name: String,
    val mid: Long,
    val gid: Long = 0
)
