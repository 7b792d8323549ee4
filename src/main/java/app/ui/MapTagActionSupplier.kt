/*
 * Runs one of two map actions on the given fragment, picked by kind, and returns Unit. Kind 0
 * takes a MapListItem, marks a city as chosen and hands the item to the map view model. Any other
 * kind takes a MapTag and, when BaseActivity reports availability, resets state, restores the
 * selected marker's default icon and moves the camera to the tag; otherwise it calls
 * showUnavailable on the activity.
 */
package app.ui

import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.map.MapTag

class MapTagActionSupplier(val fragment: MapFragment, val kind: Int) : (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        val fragment = this.fragment
        when (kind) {
            0 -> {
                // A value of the wrong type throws ClassCastException.
                val item = value as MapListItem
                fragment.citySelected = true
                fragment.mapViewModel().selectCity(item)
            }
            else -> {
                val tag = value as MapTag
                val activity = fragment.requireActivity() as BaseActivity
                if (BaseActivity.isAvailable()) {
                    fragment.resetState()
                    // A null renderer throws NullPointerException, which skips both the icon reset
                    // and the camera move; a selected item inside a cluster has no marker to reset.
                    try {
                        if (fragment.selectedItem != null) {
                            fragment.clusterRenderer!!.getMarker(fragment.selectedItem)?.setIcon(fragment.defaultIcon)
                        }
                        fragment.moveCamera(tag.lat, tag.lng, fragment.zoom, null)
                    } catch (e: NullPointerException) {

                    }
                } else {
                    val activity2 = fragment.requireActivity() as BaseActivity
                    activity2.showUnavailable()
                }
            }
        }
        return Unit
    }
}
