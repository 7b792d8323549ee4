package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * A point picked in the list: the list closes, the point at lat and lng (tag, or the shown point
 * there) is selected and the camera moves onto it; its sheet opens once the camera is there.
 */
class MapTagLoadCoroutine(
    val fragment: MapFragment,
    val lat: Double,
    val lng: Double,
    val tag: MapTag?,
    val continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val point = tag ?: fragment.viewModel.mapItem.value?.tags?.firstOrNull { it.lat == lat && it.lng == lng }
        fragment.hideLoading()
        fragment.showList(false)
        fragment.selectedItem = point
        fragment.mapHandle?.map?.setSelected(point)
        fragment.moveCamera(lat, lng, fragment.zoom, MapTagCallback(point, fragment))
    }
}
