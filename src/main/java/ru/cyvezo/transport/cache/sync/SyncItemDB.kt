package ru.cyvezo.transport.cache.sync

/**
 * Sync DB record
 *
 * @property number sync Number
 * @property sector sync Sector
 * @property time time of sync
 * @property region Region Id of sync
 * @property sid Sync Id
 */
data class SyncItemDB(
    val number: String,
    val sector: Int,
    val time: Long,
    val region: Int,
    val sid: Long = 0
)
