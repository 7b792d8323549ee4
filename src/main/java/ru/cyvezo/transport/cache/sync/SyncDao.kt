package ru.cyvezo.transport.cache.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Times of the last card sector syncs, per region, card number and sector.
 */
@Dao
abstract class SyncDao {
    @Query("SELECT * FROM sync WHERE region = :region AND number = :number AND sector = :sector ORDER BY sid ASC")
    abstract suspend fun getLastSyncTimeout(number: String, sector: Int, region: Int): List<SyncItemDB>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSync(entry: SyncItemDB)

    /** Drops the rows older than timeout and the row of this region, number and sector. */
    @Query("DELETE FROM sync WHERE time < :timeout OR (region = :region AND number = :number AND sector = :sector)")
    abstract suspend fun removeOldSyncs(timeout: Long, number: String, sector: Int, region: Int)

    @Query("DELETE FROM sync WHERE time < :timeout")
    abstract suspend fun removeOldSyncs(timeout: Long)
}
