/*
 * Room entity for region rows; batch is 0 when not given, and Room generates rid on insert.
 */
package ru.cyvezo.transport.cache.map

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "region", indices = [Index("id", "name")])
data class RegionItemDB(
    val id: Int,
    val name: String,
    val batch: Int = 0,
    val language: String,
    val weight: Int,
    @PrimaryKey(autoGenerate = true)
    val rid: Long = 0
)
