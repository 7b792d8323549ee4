package app.ui

import ru.cyvezo.transport.api.models.map.MapTag

/**
 * Taps on the map screen's map: kind 0 a point's marker (it is selected, the camera moves onto it
 * and its sheet opens once there), kind 1 the map outside the markers (the selection and the
 * sheet go).
 */
class MapOwnerListener(val fragment: MapFragment, val kind: Int) : (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        when (kind) {
            0 -> {
                val tag = o as MapTag
                fragment.selectedItem = tag
                fragment.mapHandle?.map?.setSelected(tag)
                fragment.moveCamera(tag.lat, tag.lng, fragment.zoom, MapTagCallback(tag, fragment))
            }
            else -> {
                fragment.resetState()
                fragment.selectedItem = null
                fragment.mapHandle?.map?.setSelected(null)
            }
        }
        return Unit
    }
}
