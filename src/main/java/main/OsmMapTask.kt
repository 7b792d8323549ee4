package main

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import screens.OsmMapFragment

/** Opens the map tab with the OpenStreetMap map (the F-Droid build has no Google services). */
class OsmMapTask(private val activity: NewMainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fragment = OsmMapFragment()
            activity.osmMapFragment = fragment
            activity.openMenuScreen(fragment, "osm_map_fragment", activity.getString(R.string.nav_map))
        } catch (_: Exception) {
        }
        activity.hideLoading()
    }
}
