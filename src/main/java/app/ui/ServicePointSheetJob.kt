/*
 * Replaces the map's service-point sheet with a new one for a tapped tag, built from the current
 * map item and the host's location and root height.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.map.MapTag

class ServicePointSheetJob(
    private val sheetHost: MapFragment,
    private val mapTag: MapTag
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        val tag = mapTag
        // Any sheet still open is closed first, so only the newest sheet stays tracked.
        sheetHost.servicePointSheet?.dismiss()

        val mapItem = sheetHost.viewModel.mapItem.value
        // With no map item, features and groups fall back to empty lists.
        val features = mapItem?.features ?: emptyList()
        val groupsItem = sheetHost.viewModel.mapItem.value
        val groups = groupsItem?.groups ?: emptyList()
        val location = sheetHost.location
        val height = sheetHost.root.getHeight()
        val sheet = ServicePointBottomSheet(tag, features, groups, location, height)
        // Saved before showing, so the next run can dismiss it.
        sheetHost.servicePointSheet = sheet
        val fragmentManager = sheetHost.mFragmentManager
        sheet.show(fragmentManager, "ServicePointBottomSheetDialogFragment")
    }
}
