package app.map.tags

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.info.RegionList
import ru.cyvezo.transport.api.models.map.MapDetails
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type
import ru.cyvezo.transport.cache.map.MapDao
import ru.cyvezo.transport.cache.map.MapFeatureItemDB
import ru.cyvezo.transport.cache.map.MapGroupItemDB
import ru.cyvezo.transport.cache.map.MapItemDB
import ru.cyvezo.transport.cache.map.MapTagItemDB
import ru.cyvezo.transport.cache.map.MapTagRefItemDB
import java.util.concurrent.ConcurrentHashMap

/**
 * Regions, the maps (cities) of a region and the points of a map. The region list is kept per
 * language after the first load; refreshRegions reloads it. mapDao is the local cache of map points
 * that the point filters query.
 */
class MapRepository(private val api: ApiClient, private val mapDaoProvider: () -> MapDao) {

    val mapDao: MapDao by lazy { mapDaoProvider() }

    private val regions = ConcurrentHashMap<String, List<RegionItem>>()

    suspend fun refreshRegions(language: String): List<RegionItem> {
        val loaded = api.get<RegionList>("regions", type<RegionList>(), mapOf("lang" to language)).require().regions ?: emptyList()
        regions[language] = loaded
        return loaded
    }

    /** The regions in this language, loaded on first use. */
    suspend fun getRegions(language: String): List<RegionItem> = regions[language] ?: refreshRegions(language)

    /** Reloads the regions for the region map and answers them. */
    suspend fun loadMap(language: String): List<RegionItem> = refreshRegions(language)

    /** The maps (cities) of the region, in display order. */
    suspend fun getMaps(regionId: Int, language: String): List<MapListItem> =
        api.get<List<MapListItem>>("regions/$regionId/maps", type<List<MapListItem>>(), mapOf("lang" to language)).require()

    /** Whether the region has a map of service points. */
    suspend fun checkMapSupport(regionId: Int, language: String): Boolean =
        api.get<Boolean>("regions/$regionId/map-support", type<Boolean>(), mapOf("lang" to language)).require()

    /** One map with its feature groups, features and points; an unknown id throws ApiException(7). */
    suspend fun getMap(mapId: Int, language: String): MapDetails =
        api.get<MapDetails>("maps/$mapId", type<MapDetails>(), mapOf("lang" to language)).require()

    /**
     * Keeps map in Room as the stored map of this region and language, in place of the ones stored
     * before: its groups, features, points and the points' features, which the point filters query.
     */
    suspend fun storeMap(regionId: Int, language: String, map: MapDetails) {
        val dao = mapDao
        dao.removeMaps(regionId, language)
        val mid = dao.insertMap(MapItemDB(map.id, map.name, language, System.currentTimeMillis(), regionId, 0))
        val fids = HashMap<Int, Long>()
        for (group in map.groups) {
            val gid = dao.insertGroup(MapGroupItemDB(group.id, group.name, mid))
            for (feature in map.features.filter { it.group == group.id }) {
                fids[feature.id] = dao.insertFeature(MapFeatureItemDB(feature.id, feature.name, feature.filter, feature.display, feature.group, gid))
            }
        }
        for (tag in map.tags) {
            val tid = dao.insertTag(MapTagItemDB(tag.name, tag.address, tag.description, tag.lat, tag.lng, tag.status, mid))
            dao.insertTagRefs(tag.features.mapNotNull { fids[it] }.map { MapTagRefItemDB(tid, it) })
        }
    }
}
