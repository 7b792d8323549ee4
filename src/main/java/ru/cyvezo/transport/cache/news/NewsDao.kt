package ru.cyvezo.transport.cache.news

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * News cached per language, map and region. Lists put pinned news first, then the newest.
 */
@Dao
abstract class NewsDao {
    /** One page of the list: at most limit rows after skipping offset. */
    @Query("SELECT id, title, created, pinned, read, category FROM news WHERE language = :language AND map = :map AND region = :region ORDER BY pinned DESC, created DESC, nid DESC LIMIT :limit OFFSET :offset")
    abstract suspend fun getNewsPage(language: String, map: Int, region: Int, limit: Int, offset: Int): List<NewsListItemDB>

    /** The full record of one news item, or null when it is not cached. */
    @Query("SELECT * FROM news WHERE id = :id AND language = :language AND map = :map AND region = :region ORDER BY nid DESC LIMIT 1")
    abstract suspend fun getNews(id: Int, language: String, map: Int, region: Int): NewsItemDB?

    @Query("SELECT id FROM news WHERE language = :language AND map = :map AND region = :region")
    abstract suspend fun getAllNewsIds(language: String, map: Int, region: Int): List<Int>

    @Query("SELECT COUNT(*) FROM news WHERE language = :language AND map = :map AND region = :region AND read = 0")
    abstract suspend fun getUnreadCount(language: String, map: Int, region: Int): Int

    /** Marks every stored copy of the news item (all languages, maps and regions) as read. */
    @Query("UPDATE news SET read = 1 WHERE id = :id")
    abstract suspend fun setRead(id: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertNews(items: List<NewsItemDB>)

    /** Drops this language, map and region's news whose ids are not listed; an empty list drops them all. */
    @Query("DELETE FROM news WHERE id NOT IN (:ids) AND language = :language AND map = :map AND region = :region")
    abstract suspend fun removeAbsentNews(language: String, map: Int, region: Int, ids: List<Int>)

    @Query("DELETE FROM news WHERE language = :language AND map = :map AND region = :region")
    abstract suspend fun removeAllNews(language: String, map: Int, region: Int)
}
