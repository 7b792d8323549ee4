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
}
