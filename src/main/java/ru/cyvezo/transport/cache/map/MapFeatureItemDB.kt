package ru.cyvezo.transport.cache.map

/**
 * Equality and hashing include fid, which is 0 when omitted.
 */
data class MapFeatureItemDB(
    val id: Int,
    val name: String,
    val filter: Boolean,
    val display: Boolean,
    val groupId: Int,
    val gid: Long,
    val fid: Long = 0
)
