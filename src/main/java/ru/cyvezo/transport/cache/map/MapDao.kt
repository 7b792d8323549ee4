package ru.cyvezo.transport.cache.map

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import ru.cyvezo.transport.api.models.map.MapFeature

/**
 * Regions, maps and the points (tags) of each map with their feature groups and features.
 * Links use the surrogate keys: map_group.mid and map_tag.mid are map.mid, map_feature.gid is map_group.gid,
 * map_tag_ref joins map_tag.tid to map_feature.fid.
 */
@Dao
abstract class MapDao {
    @Query("SELECT * FROM region WHERE language = :language ORDER BY weight ASC, rid ASC")
    abstract suspend fun getRegions(language: String): List<RegionItemDB>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertRegions(items: List<RegionItemDB>)

    @Query("DELETE FROM region WHERE language = :language")
    abstract suspend fun removeRegions(language: String)

    /** Replaces the regions of this language; both steps commit together. */
    @Transaction
    open suspend fun replaceRegions(items: List<RegionItemDB>, language: String) {
        removeRegions(language)
        insertRegions(items)
    }

    @Query("SELECT * FROM map WHERE region = :region AND language = :language ORDER BY weight ASC, mid ASC")
    abstract suspend fun getMaps(region: Int, language: String): List<MapItemDB>

    @Query("SELECT * FROM map_group WHERE mid = :mid ORDER BY gid ASC")
    abstract suspend fun getGroups(mid: Long): List<MapGroupItemDB>

    @Query("SELECT * FROM map_feature WHERE gid = :gid ORDER BY fid ASC")
    abstract suspend fun getFeatures(gid: Long): List<MapFeatureItemDB>

    /** Returns the new mid. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMap(item: MapItemDB): Long

    /** Returns the new gid. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertGroup(item: MapGroupItemDB): Long

    /** Returns the new fid. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFeature(item: MapFeatureItemDB): Long

    /** Returns the new tid. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTag(item: MapTagItemDB): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTagRefs(items: List<MapTagRefItemDB>)

    @Query("DELETE FROM map_tag_ref WHERE tid IN (SELECT tid FROM map_tag WHERE mid IN (SELECT mid FROM map WHERE region = :region AND language = :language))")
    abstract suspend fun removeTagRefs(region: Int, language: String)

    @Query("DELETE FROM map_tag WHERE mid IN (SELECT mid FROM map WHERE region = :region AND language = :language)")
    abstract suspend fun removeTags(region: Int, language: String)

    @Query("DELETE FROM map_feature WHERE gid IN (SELECT gid FROM map_group WHERE mid IN (SELECT mid FROM map WHERE region = :region AND language = :language))")
    abstract suspend fun removeFeatures(region: Int, language: String)

    @Query("DELETE FROM map_group WHERE mid IN (SELECT mid FROM map WHERE region = :region AND language = :language)")
    abstract suspend fun removeGroups(region: Int, language: String)

    @Query("DELETE FROM map WHERE region = :region AND language = :language")
    abstract suspend fun removeMapRows(region: Int, language: String)

    /**
     * Removes the maps of this region and language with their groups, features, tags and tag links, children first;
     * all five deletions commit together.
     */
    @Transaction
    open suspend fun removeMaps(region: Int, language: String) {
        removeTagRefs(region, language)
        removeTags(region, language)
        removeFeatures(region, language)
        removeGroups(region, language)
        removeMapRows(region, language)
    }

    /** Server ids (map_feature.id) of the features linked to the tag. */
    @Query("SELECT f.id FROM map_tag_ref r INNER JOIN map_feature f ON f.fid = r.fid WHERE r.tid = :tid ORDER BY f.fid ASC")
    abstract suspend fun getTagFeatures(tid: Long): List<Int>

    @RawQuery
    abstract suspend fun getTagsRaw(query: SupportSQLiteQuery): List<MapTagItemDB>

    /**
     * Tags of the map with server id mapId stored for this region and language. With features, a tag is kept only
     * if it is linked to at least one listed feature of every feature group (groups combine as AND, the features
     * of one group as OR); null or empty features means no filter. A list too long for SQLite's bind-argument
     * limit throws, and the caller then filters on the client.
     */
    open suspend fun getTags(mapId: Int, region: Int, language: String, features: List<MapFeature>?): List<MapTagItemDB> {
        val sql = StringBuilder("SELECT t.* FROM map_tag t WHERE t.mid IN (SELECT mid FROM map WHERE id = ? AND region = ? AND language = ?)")
        val args = arrayListOf<Any>(mapId, region, language)
        features.orEmpty().groupBy { it.group }.values.forEach { group ->
            sql.append(" AND EXISTS (SELECT 1 FROM map_tag_ref r INNER JOIN map_feature f ON f.fid = r.fid WHERE r.tid = t.tid AND f.id IN (")
            group.forEachIndexed { i, feature ->
                sql.append(if (i == 0) "?" else ",?")
                args.add(feature.id)
            }
            sql.append("))")
        }
        sql.append(" ORDER BY t.tid ASC")
        return getTagsRaw(SimpleSQLiteQuery(sql.toString(), args.toTypedArray()))
    }
}
