package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.state.FavoriteCardsState
import app.ui.FavoriteCardSaver
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

class FavoriteCardsViewModel(
    private val cityExport: CityExport
) : ViewModel() {
    val cardsLoading = MutableLiveData<List<FavoriteCardItem>>()
    val favoriteCards = MutableLiveData<List<FavoriteCardItem>?>()
    val isFavoritesVisible = MutableLiveData(false)

    /** The backend facade the favourite-card pages use (FavoriteCardSaver). */
    val repository get() = cityExport

    /** A list of favourites is being picked from; the card screen's back only resets its page then. */
    val isSelecting = MutableLiveData(false)

    /**
     * Returns at once; the change runs in a coroutine that is cancelled with the view model.
     */
    fun setFavoritesVisible(visible: Boolean) {
        viewModelScope.launch {
            setFavoritesVisibleSuspend(this@FavoriteCardsViewModel, visible)
        }
    }

    /**
     * Returns before the card is added; the work runs in viewModelScope.
     */
    fun addFavoriteCard(number: String) {
        viewModelScope.launch {
            addFavoriteCardSuspend(this@FavoriteCardsViewModel, number)
        }
    }

    /** Reads the signed-in user's favourite cards; without force a list already read is kept. */
    fun loadFavorites(force: Boolean) {
        if (!force && favoriteCards.value != null) return
        setFavoritesVisible(false)
    }

    /** Adds the card (or renames and recolours it) with its name and colour; the list is read again after. */
    suspend fun saveFavoriteCard(item: FavoriteCardItem) = coroutineScope { FavoriteCardSaver(this@FavoriteCardsViewModel, item).doSave(this) }

    /** Removes the card from the favourites and publishes the list the backend answers with. */
    /** Removes the favourite card of that number (the delete dialogs' call). */
    fun removeCard(number: String?) {
        val item = favoriteCards.value?.firstOrNull { it.number == number } ?: return
        viewModelScope.launch { deleteFavoriteCard(item) }
    }

    suspend fun deleteFavoriteCard(item: FavoriteCardItem) {
        isFavoritesVisible.value = true
        try {
            publish(cityExport.favorites.deleteFavoriteCard(item.number))
        } catch (e: Exception) {
            // As FavoriteCardSaver reports it: the error, then the list as it was (the card stays).
            val cards = favoriteCards.value
            favoriteCards.value = FavoriteCardsState.ErrorState(e)
            favoriteCards.value = cards
        }
        isFavoritesVisible.value = false
    }

    private fun publish(cards: List<FavoriteCardItem>) {
        cardsLoading.value = cards
        favoriteCards.value = cards
    }

    /**
     * The favourite cards are read again into cardsLoading and favoriteCards (a failed read, with no
     * account or no network, leaves the last list); isFavoritesVisible, the list's loading, is then
     * [visible].
     */
    private suspend fun setFavoritesVisibleSuspend(vm: FavoriteCardsViewModel, visible: Boolean) {
        try {
            vm.publish(vm.cityExport.favorites.getFavoriteCards())
        } catch (e: Exception) {
        }
        vm.isFavoritesVisible.value = visible
    }

    /** Adds the card on the server and publishes the list it answers with. */
    private suspend fun addFavoriteCardSuspend(vm: FavoriteCardsViewModel, number: String) {
        try {
            vm.publish(vm.cityExport.favorites.addFavoriteCard(number, null, null))
        } catch (e: Exception) {
        }
    }
}
