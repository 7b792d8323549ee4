/*
 * Room entity for map rows, keyed by a generated mid; two non-unique indexes serve lookups by id
 * with language or with region.
 */
package ru.cyvezo.transport.cache.map

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "map", indices = [Index("id", "language"), Index("id", "region")])
data class MapItemDB(
    val id: Int,
    val name: String,
    val language: String,
    val updated: Long,
    val region: Int,
    val weight: Int,
    @PrimaryKey(autoGenerate = true)
    val mid: Long = 0
)
