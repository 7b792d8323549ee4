package ru.cyvezo.transport.cache.news

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index is not unique: it serves lookups by id and language together.
 */
@Entity(tableName = "news", indices = [Index("id", "language")])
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
    @PrimaryKey(autoGenerate = true)
    val nid: Int = 0
)
