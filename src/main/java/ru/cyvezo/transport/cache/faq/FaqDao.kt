package ru.cyvezo.transport.cache.faq

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * FAQ entries cached per language, map and region, read in weight order.
 */
@Dao
abstract class FaqDao {
    @Query("SELECT * FROM faq WHERE language = :language AND map = :map AND region = :region ORDER BY weight ASC, fid ASC")
    abstract suspend fun getAllFaq(language: String, map: Int, region: Int): List<FaqItemDB>

    /** One entry by its server id (a `faq/{id}` link); the latest stored copy first. */
    @Query("SELECT * FROM faq WHERE id = :id AND language = :language AND region = :region ORDER BY fid DESC")
    abstract suspend fun getFaq(id: Int, language: String, region: Int): List<FaqItemDB>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFaq(items: List<FaqItemDB>)

    @Query("DELETE FROM faq WHERE language = :language AND map = :map AND region = :region")
    abstract suspend fun removeAllFaq(language: String, map: Int, region: Int)

    /**
     * Replaces the entries of this language, map and region with the given ones; both steps commit together.
     */
    @Transaction
    open suspend fun replaceAllFaq(items: List<FaqItemDB>, language: String, map: Int, region: Int) {
        removeAllFaq(language, map, region)
        insertFaq(items)
    }
}
