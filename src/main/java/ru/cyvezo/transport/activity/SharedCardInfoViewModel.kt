package ru.cyvezo.transport.activity

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.background.CheckSelectedCardsAction
import app.background.LoadCardOperationAction
import app.background.SetCardInfoCoroutine
import app.map.tags.CardInfoData
import app.map.tags.CardInfoHolder
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOperationItem
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import app.settings.AppLogger
import app.settings.DeviceUtils
import kotlinx.coroutines.launch

class SharedCardInfoViewModel(
    val cityExport: CityExport
) : ViewModel() {

    val resultLiveData = MutableLiveData<Any?>()
    val favoritesLiveData = MutableLiveData(emptyList<FavoriteCardItem>())
    val isLoadingLiveData = MutableLiveData(false)

    var selectedIndex = 0

    /** The page a card's info opens on (the fast-pay page resets to it). */
    val defaultSelection = 0
    var title = ""

    var cardInfo = HashMap<String, CardCheckResult>()
    var cardStateNumber = ""
    var operations: HashMap<*, *> = HashMap<String?, Any?>()
    var displayName = ""
    var cardColor = 0
    var isFavorite = false

    var selectedId: Int? = null
    var selectedOperation: CardOperationItem? = null
    var selectedItemId: Int? = null

    var createdOperation: CardCreatedOperation? = null

    var extras: HashMap<String?, Any?> = HashMap()
    var cache: HashMap<Any?, Any?> = HashMap()

    var isChecked = false
    var isNewCard = false

    var cardInfoHolder: CardInfoHolder? = null

    val stateNew = 1
    val stateActive = 2
    val stateClosed = 3

    var cardRef: CardInfoData? = null

    // The names the card pages use for the state above.
    var card: String by this::cardStateNumber
    var cardTitle: String by this::title
    var cardSource: Int by this::selectedIndex
    var operation: CardOperationItem? by this::selectedOperation
    val sourceNfc get() = stateNew
    val sourceSaved get() = stateActive
    val stateNone = 0

    /** The balance a payment link came back with (PaymentData.balance). */
    var cardBalance: Int? = null

    /** The sector the balance page shows, handed back to it when the page is opened again. */
    var currentCard: Int? = null

    /** The pay-method choice of the purchase: 0 when the product is paid without choosing one. */
    var paymentMode: Int? = null

    /** What the chosen product costs, in kopecks: its fixed price, or the amount the amount page took. */
    var amount = 0
    var directPurchase = false

    /** Request failures of the card pages; the Transport tab shows the app's message for each. */
    val errors = MutableLiveData<Exception?>()

    /** The check results by sector number (the complete-operation sheet's name for cardInfo). */
    val cardCheckResults: Map<Int, CardCheckResult>
        get() = cardInfo.entries.mapNotNull { (sector, result) -> sector.toIntOrNull()?.let { key -> result?.let { key to it } } }.toMap()

    /** The operation of each sector the card was last written with, by sector number. */
    val sectorOperationInfos = HashMap<Int, SectorOperationInfo>()

    fun reset() {
        cardInfoHolder = null
        cardRef = null
        // cardInfo holds the map passed to setCardInfo, so clearing it also empties the caller's
        // map.
        cardInfo.clear()
        cardStateNumber = ""
        operations.clear()
        displayName = ""
        cardColor = 0
        isFavorite = false

        selectedId = null
        selectedOperation = null
        selectedItemId = null

        createdOperation = null

        resultLiveData.value = null
        favoritesLiveData.value = emptyList()
        isLoadingLiveData.value = false

        // A new map replaces the old one instead of clearing it, so earlier holders of extras keep
        // their entries.
        extras = HashMap()
        cache.clear()

        selectedIndex = 0
        isChecked = false
        isNewCard = false

        title = ""
    }

    fun loadCardData() {
        viewModelScope.launch { LoadCardOperationAction(this@SharedCardInfoViewModel).run() }
    }

    fun loadSharedCardInfo() = loadCardData()

    fun clear() = reset()

    /** Asks whether operations of the card (of every card shown, for a closed one) wait for it. */
    fun checkSelectedCards() {
        viewModelScope.launch { CheckSelectedCardsAction(this@SharedCardInfoViewModel).run() }
    }

    fun setCardInfo(info: HashMap<String, CardCheckResult>, favoriteCards: List<FavoriteCardItem>) {
        cardInfo = info
        // An empty map throws here. With several entries, HashMap iteration order decides which
        // card is used, not insertion order.
        val key = info.keys.first()
        // Throws if the chosen key maps to null.
        cardStateNumber = info[key]!!.state.number
        // cardStateNumber must be set before updateFavorite runs, because favourites are matched
        // against it.
        viewModelScope.launch { SetCardInfoCoroutine(this@SharedCardInfoViewModel).run() }
        updateFavorite(favoriteCards)

    }

    fun updateFavorite(favoriteCards: List<FavoriteCardItem>) {
        displayName = ""
        cardColor = 0
        isFavorite = false

        // With no card number or no favourites, the name, colour and flag stay at the cleared
        // defaults.
        if (cardStateNumber.length <= 0 || favoriteCards.isEmpty()) return

        isFavorite = favoriteCards.find { it.number == cardStateNumber } != null
        displayName = favoriteCards.find { it.number == cardStateNumber }?.name ?: ""
        try {
            // Long names are cut to their first 20 characters, so a 25-character name keeps 20.
            if (displayName.length > 20) {
                displayName = displayName.take(20)
            }
        } catch (_: Exception) {
        }
        cardColor = favoriteCards.find { it.number == cardStateNumber }?.color ?: 0

    }

    fun updateVisualInfo(info: VirtualCardVisualInfo?, context: Context?) {
        displayName = ""
        cardColor = 0
        // This always logs an empty name and colour 0, because both were just cleared.
        AppLogger.log(DeviceUtils.logger, "CARD_VISUAL","NAME = $displayName | COLOR = $cardColor")
        try {
            // A null info throws and leaves the name empty and colour 0. A null context with an
            // empty name throws after the colour is already taken from info.
            displayName = info!!.name ?: ""
            cardColor = info.color
            if (displayName.isEmpty()) {
                displayName = context!!.getString(R.string.mode_virtual)
            }
        } catch (_: Exception) {
        }
        AppLogger.log(DeviceUtils.logger, "CARD_VISUAL","NAME = $displayName | COLOR = $cardColor")
    }

}

/** The operation a sector of the card was written with: its id and status (1: written). */
class SectorOperationInfo(val operationId: Int?, val operationStatus: Int?)
