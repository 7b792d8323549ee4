/*
 * Room entity pairing a tid with an fid; with no foreign keys declared, Room checks neither value.
 */
package ru.cyvezo.transport.cache.map

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "map_tag_ref", indices = [Index("tid", "fid")])
data class MapTagRefItemDB(
    val tid: Long,
    val fid: Long,
    @PrimaryKey(autoGenerate = true)
    val rid: Long = 0
)
