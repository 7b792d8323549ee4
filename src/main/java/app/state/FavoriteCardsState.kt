package app.state

import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/** What a change of the favourite cards leaves where their list is published. */
sealed class FavoriteCardsState {
    /** The change failed with [reason]; read as a list it holds no cards. */
    class ErrorState(val reason: Exception) : FavoriteCardsState(), List<FavoriteCardItem> by emptyList()
}
