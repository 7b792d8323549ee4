/*
 * Room entity holding one cached banner in table banner.
 */
package ru.cyvezo.transport.cache.banner

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "banner", indices = [Index("id", "language")]
)
data class BannerItemDB(
    val id: Int,
    val title: String,
    val subtitle: String,
    val picture: String,
    val url: String,
    val language: String,
    val updated: Long,
    val map: Int,
    val region: Int,
    val weight: Int,
    @PrimaryKey(autoGenerate = true)
    val bid: Long = 0
)
