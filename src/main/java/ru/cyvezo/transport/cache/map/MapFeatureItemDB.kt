/*
 * Room entity for map_feature rows; leaving fid at 0 makes Room assign a new key on insert, so id
 * need not be unique.
 */
package ru.cyvezo.transport.cache.map

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "map_feature", indices = [Index("id", "groupId")])
data class MapFeatureItemDB(
    val id: Int,
    val name: String,
    val filter: Boolean,
    val display: Boolean,
    val groupId: Int,
    val gid: Long,
    @PrimaryKey(autoGenerate = true)
    val fid: Long = 0
)
