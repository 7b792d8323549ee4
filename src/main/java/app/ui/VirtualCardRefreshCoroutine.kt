/*
 * Waits 200 ms, then reloads the virtual card list and updates the fragment's loading state, tab
 * strip and card scroller. Cancellation during the wait returns early, and any exception in the
 * update is swallowed.
 */
package app.ui

import android.view.View
import app.settings.AppLogger
import app.settings.DeviceUtils
import kotlinx.coroutines.delay

class VirtualCardRefreshCoroutine ( val fragment:FastPayFragment) {
    suspend operator fun invoke() {
        try{   delay(200L)}   catch (e:Exception) {  return }
        try {
            fragment.virtualCardAdapter.loadItems()
            fragment.virtualCardAdapter.notifyDataSetChanged()
            fragment.virtualCardViewModel.setLoading(false)
            // Tabs and the scroller jump need more than one card; with one card or none, the tab
            // strip is hidden.
            fragment.tabLayout.setVisibility(if (fragment.virtualCardAdapter.getItemCount() > 1) View.VISIBLE else View.GONE)
            if (fragment.virtualCardAdapter.getItemCount() > 1) {
                        AppLogger.log(DeviceUtils.logger, "CARD-SCROLLER", "SET 1")
                        fragment.cardScroller.setCurrentItem(FastPayFragment.getSelectedCardIndex(), true)
                    }

            fragment.tabLayout.setVisibility(if (fragment.virtualCardAdapter.getItemCount() > 1) View.VISIBLE else View.GONE)
        }

        catch (e: Exception) {}
    }

}
