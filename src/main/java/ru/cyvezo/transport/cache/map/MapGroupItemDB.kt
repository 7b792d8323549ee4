/*
 * Room entity for map_group rows, keyed by a generated gid; its non-unique index leads with id,
 * then mid.
 */
package ru.cyvezo.transport.cache.map

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "map_group", indices = [Index("id", "mid")])
data class MapGroupItemDB(
    val id: Int,
    val name: String,
    val mid: Long,
    @PrimaryKey(autoGenerate = true)
    val gid: Long = 0
)
