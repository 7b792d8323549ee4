package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The map just became ready: it shows the city's map that the screen's view model holds (none yet: the map stays empty until it comes). */
class MapLoadCoroutine(val fragment: MapFragment, val continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.showMap(fragment.viewModel.mapItem.value)
    }
}
