package ru.cyvezo.transport.cache.sync

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Sync DB record
 *
 * @property number sync Number
 * @property sector sync Sector
 * @property time time of sync
 * @property region Region Id of sync
 * @property sid Sync Id
 */
@Entity(tableName = "sync")
data class SyncItemDB(
    val number: String,
    val sector: Int,
    val time: Long,
    val region: Int,
    @PrimaryKey(autoGenerate = true)
    val sid: Long = 0
)
