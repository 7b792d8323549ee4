package ru.cyvezo.transport.cache.faq

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * FAQ entry (question and answer) of one language, map and region. fid defaults to 0 so Room assigns it on insert.
 */
@Entity(tableName = "faq", indices = [Index("id", "language")])
data class FaqItemDB(
    val id: Int,
    val title: String,
    val answer: String,
    val language: String,
    val updated: Long,
    val map: Int,
    val region: Int,
    val weight: Int,
    @PrimaryKey(autoGenerate = true)
    val fid: Long = 0
)
