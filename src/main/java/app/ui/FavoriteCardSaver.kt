/*
 * Adds one favourite card through the repository, setting the view model's favourites flag and
 * clearing its list around the call.
 */
package app.ui

import app.state.FavoriteCardsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

class FavoriteCardSaver(
    private val viewModel: FavoriteCardsViewModel,
    private val item: FavoriteCardItem
) {

    suspend fun doSave(coroutineScope: CoroutineScope) {
        try {
            viewModel.isFavoritesVisible.value = true
            viewModel.favoriteCards.value = null
            viewModel.repository.favorites.addFavoriteCard(item.number, item.color, item.name)
            viewModel.setFavoritesVisible(false)
        } catch (e: Exception) {
            // Errors are only reported while the scope is still active
            if (coroutineScope.coroutineContext.isActive) {
                viewModel.isFavoritesVisible.value = false
                val favoriteCards = viewModel.favoriteCards
                favoriteCards.value = FavoriteCardsState.ErrorState(e)
                favoriteCards.value = null
            }
        }
    }
}
