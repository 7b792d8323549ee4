/*
 * Saves or deletes the favourite card it is invoked with, depending on the delete flag given at
 * construction. The pager adapter's viewModel is cast to FavoriteCardsViewModel, and the call runs
 * in that view model's scope, so it is cancelled only when that view model is cleared.
 */
package app.ui

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

class FavoriteCardActionHandler(val delete: Boolean, val viewer: CardBalancePagerAdapter) : (FavoriteCardItem) -> Unit {
    override fun invoke(favoriteCard: FavoriteCardItem) {
        if(delete) {
            val viewModel = viewer.viewModel as FavoriteCardsViewModel
            viewModel.viewModelScope.launch {
                viewModel.deleteFavoriteCard(favoriteCard)
            }
        } else {
            val viewModel = viewer.viewModel as FavoriteCardsViewModel
            viewModel.viewModelScope.launch {
                viewModel.saveFavoriteCard(favoriteCard)
            }
        }
    }
}
