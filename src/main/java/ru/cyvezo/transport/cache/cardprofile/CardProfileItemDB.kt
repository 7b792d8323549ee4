package ru.cyvezo.transport.cache.cardprofile

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Card profile (ticket type) of a region in one language. pid defaults to 0 so Room assigns it on insert.
 */
@Entity(tableName = "card_profile", indices = [Index("id", "language")])
data class CardProfileItemDB(
    val id: Int,
    val name: String,
    val period: Int,
    val issuePrice: Int,
    val extendPrice: Int,
    val color: Int,
    val language: String,
    val region: Int,
    @PrimaryKey(autoGenerate = true)
    val pid: Long = 0
)
