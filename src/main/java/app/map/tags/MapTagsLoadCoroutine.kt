/*
 * Loads the map tags for one map, zone and category, with each tag's features fetched by a
 * separate getTagFeatures call. It first asks getTags to apply the feature filter itself. If
 * anything in that path throws, it reloads every tag in the category without a filter and filters
 * by feature groups in memory.
 */
package app.map.tags

import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * Implements the suspend function type, so an instance can be invoked like a lambda that receives
 * a CoroutineScope.
 */
class MapTagsLoadCoroutine(
    private val repository: MapRepository,
    private val mapId: Int,
    private val zoneId: Int,
    private val tagCategory: String,
    private val features: List<MapFeature>?
) : suspend (CoroutineScope) -> List<MapTag> {

    override suspend fun invoke(scope: CoroutineScope): List<MapTag> {
        return try {
            val tags = ArrayList<MapTag>()

            repository.mapDao.getTags(mapId, zoneId, tagCategory, features).mapTo(tags) { tag ->
                MapTag(
                    name = tag.name,
                    address = tag.address,
                    description = tag.description,
                    lat = tag.lat,
                    lng = tag.lng,
                    status = tag.status,
                    features = repository.mapDao.getTagFeatures(tag.tid)
                )
            }

            tags
        } catch (e: Exception) {
            // Load all tags without a feature filter and filter them here:
            // a tag must share at least one feature with every feature group.
            if (features == null || features.isEmpty()) return emptyList()

            // Groups feature ids by group; features (id 1, group 7), (id 2, group 7) and (id 5,
            // group 3) give {7: [1, 2], 3: [5]}.
            val featuresByGroup = HashMap<Int, ArrayList<Int>>()

            for (it in features) {
                val featureGroup = it.group
                if (!featuresByGroup.containsKey(featureGroup)) {
                    val arr = arrayListOf(it.id)
                    featuresByGroup[featureGroup] = arr
                } else {
                    (featuresByGroup[featureGroup] as ArrayList).add(it.id)
                }
            }

            val tags = ArrayList<MapTag>()

            repository.mapDao.getTags(mapId, zoneId, tagCategory, null).mapTo(tags) { tag ->
                MapTag(
                    name = tag.name,
                    address = tag.address,
                    description = tag.description,
                    lat = tag.lat,
                    lng = tag.lng,
                    status = tag.status,
                    features = repository.mapDao.getTagFeatures(tag.tid)
                )
            }

            var filteredTags = tags

            // Each pass keeps only the survivors of the previous one, so groups combine as AND
            // while ids within a group combine as OR; with the example above, a tag with features
            // [2, 5] survives and one with [1] does not.
            for (entry in featuresByGroup.entries.iterator()) {
                val filterFeatures = entry.value

                val matching = ArrayList<MapTag>()

                for (tag in filteredTags) {
                    if (!Collections.disjoint(tag.features, filterFeatures)) matching.add(tag)
                }

                filteredTags = matching
            }

            filteredTags
        }
    }
}
