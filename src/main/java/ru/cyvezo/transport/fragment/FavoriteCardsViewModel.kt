package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class FavoriteCardsViewModel(
    private val cityExport: CityExport
) : ViewModel() {
    val cardsLoading = MutableLiveData<Any?>()
    val favoriteCards = MutableLiveData<List<*>>()
    val isFavoritesVisible = MutableLiveData(false)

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

    /**
     * Reads the signed-in user's favourite cards into favoriteCards. Without force a list already
     * read is kept; a failed read (no account, no network) leaves the last one.
     */
    fun loadFavorites(force: Boolean) {
        if (!force && favoriteCards.value != null) return
        viewModelScope.launch {
            try {
                favoriteCards.value = cityExport.favorites.getFavoriteCards()
            } catch (e: Exception) {
            }
        }
    }

    private fun setFavoritesVisibleSuspend(vm: FavoriteCardsViewModel, visible: Boolean) {
        vm.isFavoritesVisible.value = visible
    }

    /** Adds the card on the server and publishes the list it answers with. */
    private suspend fun addFavoriteCardSuspend(vm: FavoriteCardsViewModel, number: String) {
        try {
            vm.favoriteCards.value = vm.cityExport.favorites.addFavoriteCard(number, null, null)
        } catch (e: Exception) {
        }
    }
}
