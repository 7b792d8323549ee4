package app.ui

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.settings.FeatureFlags
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import androidx.lifecycle.ViewModel

/**
 * Shows the sheet that adds a card to the favourites or edits one (FavoriteBottomSheetDialogFragment)
 * over the page that owns [fragmentManager], and saves or removes the card through [viewModel]
 * (FavoriteCardActionHandler). [cardType] is the card type of the page that shows it.
 */
class CardBalancePagerAdapter(
    private val fragmentManager: FragmentManager,
    val cardType: Int,
    val viewModel: ViewModel,
    val context: Context
) {
    /**
     * [cards] are the favourites already saved; [number], [name] and [color] the card's, when known.
     * With [cardAction] an existing favourite is edited, else the card is added to the favourites.
     */
    fun show(cards: List<FavoriteCardItem>, number: String?, name: String?, color: Int?, cardAction: Boolean) {
        val sheet = FavoriteBottomSheetDialogFragment(cards, FeatureFlags.getCardNumberLengths(), number, name, color, cardAction, 0)
        sheet.cardController = FavoriteCardActionHandler(false, this)
        sheet.dispatcher = { removed -> FavoriteCardActionHandler(true, this).invoke(FavoriteCardItem(removed as String, null, null)) }
        sheet.show(fragmentManager, FavoriteBottomSheetDialogFragment.TAG)
    }
}
