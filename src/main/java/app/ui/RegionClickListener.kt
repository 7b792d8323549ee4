/*
 * Click handler for the region screen. With kind 0 it opens a fresh region picker sheet that
 * records the picked id locally. Any other kind commits that id to the view model. selectedId is
 * shared between the two: a negative value means nothing has been picked locally, and the view
 * model's current region is used instead.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.api.models.info.RegionItem

class RegionClickListener(
    val owner: RegionSelectFragment,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // Any sheet still shown is dismissed first, so only one picker is visible at a
                // time.
                if (owner.bottomSheet != null && owner.bottomSheet!!.isVisible) {
                    owner.bottomSheet!!.dismiss()
                }
                val regions = owner.viewModel!!.regionItems.value ?: emptyList()
                // A local pick wins over the view model's region; with neither, -1 is passed. For
                // example, selectedId -1 and a view model value of 5 preselect region 5.
                val selectedRegionId = if (owner.selectedId >= 0) owner.selectedId else owner.viewModel!!.selectedRegionId.value ?: -1
                val dialog = RegionBottomSheetFragment(
                    regions = regions,
                    selectedId = selectedRegionId,
                    minHeight = owner.root.height
                )
                owner.bottomSheet = dialog
                // Picking only stores the id and closes the sheet. The view model changes only
                // when the other kind of click commits it.
                dialog.setRegionSelectListener { region ->
                    owner.selectedId = region.id
                    owner.bottomSheet!!.dismiss()
                }
                owner.bottomSheet!!.show(owner.mFragmentManager, "RegionBottomSheetDialogFragment")
            }
            else -> {
                // Falls back to the view model's region, or -1, when nothing was picked locally.
                if (owner.selectedId < 0) {
                    owner.selectedId = owner.viewModel!!.selectedRegionId.value ?: -1
                }
                val vm = owner.viewModel!!
                val selectedId = owner.selectedId
                if (selectedId >= 0) {
                    val regions = vm.regionItems.value ?: emptyList()
                    var region: RegionItem? = null
                    // Finds the first region whose id matches. If none matches, selectRegion is
                    // not called.
                    for (i in regions) {
                        if (i.id == selectedId) {
                            region = i
                            break
                        }
                    }
                    if (region != null) {
                        vm.selectRegion(region)
                    }
                }
            }
        }
    }
}
