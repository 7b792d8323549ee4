/*
 * A plain, non-entity subset of NewsItemDB's columns, without description, updated, language, map
 * or region.
 */
package ru.cyvezo.transport.cache.news

data class NewsListItemDB(
    val id: Int,
    val title: String,
    val created: Long,
    val pinned: Boolean,
    val read: Boolean,
    val category: String
)
