/*
 * Room entity for map_tag rows keyed by a generated tid; the index on mid serves fetching all rows
 * that share one mid.
 */
package ru.cyvezo.transport.cache.map

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "map_tag", indices = [Index("mid")])
data class MapTagItemDB(
    val name: String,
    val address: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    val status: Boolean,
    val mid: Long,
    @PrimaryKey(autoGenerate = true)
    val tid: Long = 0
)
