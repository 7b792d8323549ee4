package ru.cyvezo.transport.cache.cardprofile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Card profiles cached per region and language. Reads return the highest pid first.
 */
@Dao
abstract class CardProfileDao {
    @Query("SELECT * FROM card_profile WHERE region = :region AND language = :language AND id = :id ORDER BY pid DESC")
    abstract suspend fun getProfile(id: Int, language: String, region: Int): List<CardProfileItemDB>

    @Query("SELECT * FROM card_profile WHERE region = :region AND language = :language AND id IN (:ids) ORDER BY pid DESC")
    abstract suspend fun getProfiles(ids: List<Int>, language: String, region: Int): List<CardProfileItemDB>

    @Query("SELECT * FROM card_profile WHERE region = :region AND language = :language ORDER BY pid DESC")
    abstract suspend fun getProfiles(language: String, region: Int): List<CardProfileItemDB>

    /** Every language of the region. */
    @Query("SELECT * FROM card_profile WHERE region = :region ORDER BY pid DESC")
    abstract suspend fun getProfiles(region: Int): List<CardProfileItemDB>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertProfile(item: CardProfileItemDB)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertProfiles(items: List<CardProfileItemDB>)

    /** Deletes, in every language, the region's profiles whose id is not listed; an empty list deletes them all. */
    @Query("DELETE FROM card_profile WHERE region = :region AND id NOT IN (:actualIds)")
    abstract suspend fun removeAbsentProfiles(region: Int, actualIds: List<Int>)

    @Query("DELETE FROM card_profile WHERE region = :region AND language = :language AND id = :id")
    abstract suspend fun removeProfile(id: Int, language: String, region: Int)
}
