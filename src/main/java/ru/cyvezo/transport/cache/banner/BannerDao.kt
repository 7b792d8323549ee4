/*
 * Room DAO for cached banners, with every query scoped by language, map and region.
 * removeAllNotActualBanners reconciles the cache with a fetched banner list in one transaction. It
 * first deletes rows whose id is missing from the list, then deletes rows whose stored update time
 * differs from the list's. Rows that are dropped are not re-added here; the insert methods handle
 * that.
 */
package ru.cyvezo.transport.cache.banner

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.settings.DateFormatSettings
import java.text.ParseException
import java.text.SimpleDateFormat
import ru.cyvezo.transport.api.models.banner.BannerListItem

@Dao
abstract class BannerDao {
    @Query(value = "select id from banner where language = :language and map = :map and region = :region")
    abstract suspend fun getAllBannerIds(language : String, map : Int, region: Int) : List<Int>

    @Query(value = "update banner set weight = :weight where id =:id")
    abstract suspend fun updateBannerWeight(id : Int, weight : Int)

    /**
     * With an empty ids list, every banner for that language, map and region is deleted, since no
     * id is in an empty set.
     */
    @Query("delete from banner where id not in (:ids) and language = :language and map = :map and region = :region")
    abstract suspend fun removeAbsentBanners(language: String, map: Int, region : Int, ids: List<Int>)

    @Query(value = "select * from banner where language = :language and map = :map and region = :region order by bid desc")
    abstract suspend fun getAllBanners(language: String, map : Int, region: Int) : List<BannerItemDB>

    @Query("delete from banner where language = :language and map = :map and region = :region")
    abstract suspend fun removeAllBanners(language: String, map: Int, region: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertBanners (banners : List<BannerItemDB>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertBanner (banner: BannerItemDB)

    // Removes the cached banner if its update time differs from the given one
    @Query("delete from banner where id = :id and region = :region and map = :map and language = :language and updated != :updated")
    abstract suspend fun removeNotActualBanner(id: Int, region: Int, map : Int,  language: String, updated: Long)

    /**
     * Runs as one transaction, so a failure in any step rolls back every deletion done before it.
     */
    @Transaction
    open suspend fun removeAllNotActualBanners (banners: List<BannerListItem>, map: Int, region: Int, language: String) {
        val ids = banners.map { it.id }
        // Absent ids go first, so the loop only compares timestamps for ids the list still
        // contains.
        removeAbsentBanners(language, map, region, ids)
        for (i in banners) {
            // An unparsable date is stored as -1
            val date = try {
                // Each pass builds a new formatter from the DateFormatSettings pattern. A -1 from
                // a failed parse removes the row unless its stored time is also -1.
                SimpleDateFormat(DateFormatSettings.sourceFormat()).parse(i.updated).time
            } catch (e: ParseException) {
                -1L
            }
            // For example, a stored updated of 1000 with a parsed 1000 keeps the row, while a
            // parsed 2000 deletes it.
            removeNotActualBanner(i.id, region, map, language, date)
        }
    }
}
