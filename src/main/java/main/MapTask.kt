package main

import app.ui.MapFragment
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Opens the map tab with the Google map. The location permissions may have been refused; the map
 * screen copes without them. The loading shown while they were asked for is hidden.
 */
class MapTask(private val activity: NewMainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fragment = MapFragment()
            activity.mapFragment = fragment
            activity.openMenuScreen(fragment, "map_fragment", activity.getString(R.string.nav_map))
        } catch (_: Exception) {
        }
        activity.hideLoading()
    }
}
