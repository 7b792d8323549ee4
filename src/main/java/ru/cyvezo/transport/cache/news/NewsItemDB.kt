package ru.cyvezo.transport.cache.news

/**
 * Full news record as stored. nid defaults to 0 when the caller passes none.
 */
data class NewsItemDB(
    val id: Int,
    val title: String,
    val description: String,
    val created: Long,
    val updated: Long,
    val language: String,
    val pinned: Boolean,
    val read: Boolean,
    val map: Int,
    val region: Int,
    val category: String,
    val nid: Int = 0
)
