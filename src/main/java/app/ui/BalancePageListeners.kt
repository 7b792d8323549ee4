package app.ui

import android.view.View
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.operation.OperationItem

/** The balance page (BalanceCardFragment) under the name its layout step (LayoutAdjuster) uses. */
typealias CardOperationsHost = BalanceCardFragment

/** The balance page's layout steps: 0 fits the sector strip's frame to an icon, 1 the pager to the page's bottom. */
internal typealias SectorScrollRunnable = LayoutAdjuster

/**
 * Live data of the balance page, by kind. 4: the balance of a sector came in, and the pages show it
 * again. 5: the operation a payment of the card created, as the backend has it now: once it is
 * completed, the complete-operation sheet shows it (once).
 */
class CardStateObserver(private val fragment: BalanceCardFragment, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            4 -> if (value != null) fragment.balancePager.adapter?.notifyDataSetChanged()
            5 -> if (value is OperationItem && value.status == 200) {
                fragment.cardInfoViewModel.createdOperation = null
                fragment.showCompleteOperationDialog(value.sector, 2, null, null, null, null)
            }
        }
    }
}

/**
 * Taps on a balance page, by kind: 0 a tap opens the card's payment; 1 a long tap opens the first
 * product of the page's sector.
 */
class BalanceItemClickListener(private val fragment: BalanceCardFragment, private val kind: Int) :
    View.OnClickListener, View.OnLongClickListener {
    override fun onClick(view: View) {
        fragment.openOperation(null)
    }

    override fun onLongClick(view: View): Boolean {
        val page = fragment.sectorResults.getOrNull(fragment.balancePager.currentItem) ?: return false
        fragment.openOperation(page.operations?.firstOrNull()?.id)
        return true
    }
}

/**
 * The balance pager's page changed: its sector is the current one (handed back when the page opens
 * again), and the operations cached for it are loaded the first time it is shown.
 */
class SectorPageChangeCallback(private val fragment: BalanceCardFragment) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        val result = fragment.sectorResults.getOrNull(position) ?: return
        val sector = result.state.sector
        val shared = fragment.cardInfoViewModel
        shared.currentCard = sector
        val cached = shared.cache[sector]
        if (cached != null && !fragment.shownSectors.contains(sector)) {
            fragment.shownSectors.add(sector)
            fragment.balanceViewModel.loadSectorOperations(cached, shared.cardStateNumber, sector)
        }
    }
}

/**
 * Taps on the balance page's card and menu, by kind: 0 the operation menu item opens the card's
 * payment; 1 the sector menu item shows the next sector; 2 the empty star adds the card to the
 * favourites (the sheet asks for its name and colour); 3 the full star removes it from them.
 */
class CardStateClickListener(private val fragment: BalanceCardFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val shared = fragment.cardInfoViewModel
        when (kind) {
            0 -> fragment.openOperation(null)
            1 -> {
                val count = fragment.balancePager.adapter?.itemCount ?: 0
                if (count > 0) fragment.balancePager.setCurrentItem((fragment.balancePager.currentItem + 1) % count, true)
            }
            2 -> fragment.sectorPagerAdapter.show(
                fragment.favoriteViewModel.cardsLoading.value.orEmpty(), shared.cardStateNumber, null, null, false
            )
            else -> FavoriteCardActionHandler(true, fragment.sectorPagerAdapter).invoke(FavoriteCardItem(shared.cardStateNumber, null, null))
        }
    }
}
