package listeners

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import util.Settings

/**
 * The city chooser's selection (kind 3, from showCityChooser). The picked city becomes the shared
 * selection and the stored city of the region group; the sheet closes, and the toolbar shows the
 * new name: the home screen reloads in place, other screens get it as their subtitle.
 */
class CitySelectionListener(
    private val kind: Int,
    private val selected: Ref.ObjectRef<MapListItem>,
    private val activity: NewMainActivity
) : (MapListItem) -> Unit {
    override fun invoke(city: MapListItem) {
        when (kind) {
            else -> {
                val changed = selected.element.id != city.id
                selected.element = city
                try {
                    activity.cityBottomSheet?.dismiss()
                } catch (_: Exception) {
                }
                if (!changed) return
                Settings.setCity(city.id, false)
                if (activity.homeFragment?.isVisible == true) {
                    activity.showHomeFragment(refreshIfShown = true)
                    activity.setToolbarTitle(city.name, true, null, true)
                } else if (activity.toolbarSubtitle.visibility == android.view.View.VISIBLE) {
                    activity.toolbarSubtitle.text = city.name
                }
            }
        }
    }
}
