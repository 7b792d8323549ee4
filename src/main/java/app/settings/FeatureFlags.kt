package app.settings

import android.content.Context
import com.google.gson.Gson
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.app.AppFeatures
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem

/**
 * The features the server enables for the region, read from the last AppFeatures the app
 * received. That AppFeatures is kept in memory and as JSON under "app-features" in "settings", so
 * it survives a restart.
 *
 * An Int switch of AppFeatures is on when it is not 0. While nothing is stored, or when the server
 * leaves a field out, a flag answers its default: the sections and actions are shown, and the
 * modes that need server configuration (NFC mode, BLE, virtual card issue and its pay methods)
 * are off. Flags that AppFeatures has no field for always answer their default.
 */
object FeatureFlags {
    private const val PREFERENCES = "settings"
    private const val FEATURES_KEY = "app-features"

    private var features: AppFeatures? = null
    private var featuresRead = false
    private var mapSupportEnabled = true

    /**
     * The last AppFeatures from the server, or null if none was received. Setting it stores it
     * (null removes the stored copy).
     */
    @JvmStatic
    var appFeatures: AppFeatures?
        @Synchronized get() {
            if (!featuresRead) {
                featuresRead = true
                features = try {
                    App.appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .getString(FEATURES_KEY, null)
                        ?.let { Gson().fromJson(it, AppFeatures::class.java) }
                } catch (e: Exception) {
                    // Unreadable JSON counts as nothing stored.
                    null
                }
            }
            return features
        }
        @Synchronized set(value) {
            features = value
            featuresRead = true
            val editor = App.appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            if (value == null) editor.remove(FEATURES_KEY) else editor.putString(FEATURES_KEY, Gson().toJson(value))
            editor.commit()
        }

    /** The card shown last, kept for the running process only. */
    @JvmStatic
    var cachedCard: Any? = null

    private fun isOn(value: Int?, default: Boolean): Boolean = if (value == null) default else value != 0

    // Sections

    @JvmStatic
    fun isMainEnabled(): Boolean = isOn(appFeatures?.main, true)

    @JvmStatic
    fun isProfileEnabled(): Boolean = isOn(appFeatures?.profile, true)

    @JvmStatic
    fun isServicesEnabled(): Boolean = isOn(appFeatures?.services, true)

    /** The map tab: the "maps" switch, and the map support the region's maps report. */
    @JvmStatic
    fun isMapsEnabled(): Boolean = isOn(appFeatures?.maps, true) && mapSupportEnabled

    /** Set from the region's maps after they are loaded (RegionMapViewModel.loadMaps). */
    @JvmStatic
    fun setMapSupportEnabled(enabled: Boolean) {
        mapSupportEnabled = enabled
    }

    @JvmStatic
    fun isNewsEnabled(): Boolean = isOn(appFeatures?.news, true)

    @JvmStatic
    fun isFaqEnabled(): Boolean = isOn(appFeatures?.faq, true)

    @JvmStatic
    fun isBannersFeatureOn(): Boolean = isOn(appFeatures?.banners, true)

    /** Trip history ("trips"). */
    @JvmStatic
    fun isHistoryEnabled(): Boolean = isOn(appFeatures?.trips, true)

    @JvmStatic
    fun isHistoryDetailsEnabled(): Boolean = true

    /** The transport card (balance) section: on when the server lists at least one card mode. */
    @JvmStatic
    fun isBalanceEnabled(): Boolean = appFeatures?.cardMode?.isNotEmpty() ?: true

    @JvmStatic
    fun isLocationEnabled(): Boolean = true

    @JvmStatic
    fun isMainToolbarEnabled(): Boolean = true

    @JvmStatic
    val isNotificationsEnabled: Boolean
        get() = true

    // Favourites

    @JvmStatic
    fun isFavoritesEnabled(): Boolean = isOn(appFeatures?.favoriteList, true)

    /** Another card may be added while the list is shorter than "favorite_limit" (no limit: always). */
    @JvmStatic
    fun hasFavoriteAccess(cards: List<FavoriteCardItem>): Boolean {
        val limit = appFeatures?.favoriteLimit ?: return true
        return cards.size < limit
    }

    // Card number entry

    /** The allowed card number lengths ("card_number"); empty means any length. */
    @JvmStatic
    fun getCardNumberLengths(): List<Int> = appFeatures?.cardNumber ?: emptyList()

    /** The card sectors ("card_sector") in server order. */
    @JvmStatic
    fun getCardSectors(): List<CardSectorItem> = appFeatures?.cardSector ?: emptyList()

    @JvmStatic
    fun isNfcMode(): Boolean = appFeatures?.cardMode?.contains(2) == true

    @JvmStatic
    fun isNfcReturnEnabled(): Boolean = isNfcMode()

    @JvmStatic
    fun isLongNumberMode(): Boolean = false

    @JvmStatic
    fun isLengthCheckEnabled(): Boolean = true

    @JvmStatic
    fun isCardFormatCheckEnabled(): Boolean = true

    @JvmStatic
    fun isCardCheckEnabled(): Boolean = true

    @JvmStatic
    fun isOperationCheckEnabled(): Boolean = true

    @JvmStatic
    fun isCardEnabled(): Boolean = true

    @JvmStatic
    fun isSetupEnabled(): Boolean = true

    @JvmStatic
    fun isShortcutEnabled(): Boolean = true

    @JvmStatic
    fun isAddCardEnabled(): Boolean = true

    @JvmStatic
    fun isDevMode(): Boolean = false

    @JvmStatic
    fun isClickEnabled(): Boolean = true

    @JvmStatic
    fun isSecondClickEnabled(): Boolean = true

    // Payments and NFC

    /** Purchases for a card: on when "card_purchase" lists at least one. */
    @JvmStatic
    fun isPaymentEnabled(): Boolean = appFeatures?.cardPurchase?.isNotEmpty() ?: true

    @JvmStatic
    fun isPaymentSelectionEnabled(): Boolean = true

    @JvmStatic
    fun isTopUpEnabled(): Boolean = true

    @JvmStatic
    fun isOneTimePurchaseEnabled(): Boolean = true

    @JvmStatic
    fun isNfcEnabled(): Boolean = true

    @JvmStatic
    fun isHceEnabled(): Boolean = true

    @JvmStatic
    fun isFastPayEnabled(): Boolean = true

    @JvmStatic
    fun isDiscountsEnabled(): Boolean = true

    // Virtual cards

    @JvmStatic
    fun isVirtualCardEnabled(): Boolean = true

    /** Issuing a virtual card: on when the server gives issue prices ("card_issue_price"). */
    @JvmStatic
    fun isVirtualCardIssueEnabled(): Boolean = !appFeatures?.cardIssuePrice.isNullOrEmpty()

    /** Pay method 0 (bank card) is in "card_issue_purchase". */
    @JvmStatic
    fun isBankCardPaymentEnabled(): Boolean = appFeatures?.cardIssuePurchase?.contains(0) ?: false

    /** Pay method 1 (SBP) is in "card_issue_purchase". */
    @JvmStatic
    fun isSbpPaymentEnabled(): Boolean = appFeatures?.cardIssuePurchase?.contains(1) ?: false

    @JvmStatic
    fun isCardRenewalEnabled(): Boolean = true

    /** The least balance a virtual card needs for a trip ("trips_limit"), 0 when not given. */
    @JvmStatic
    fun getMinimalTripLimit(): Int = appFeatures?.tripsLimit ?: 0

    /** BLE payment needs the service UUID of the virtual card ("card_ble_uuid"). */
    @JvmStatic
    fun isBlePayEnabled(): Boolean = !appFeatures?.cardBleUuid.isNullOrEmpty()

    /** BLE tickets need the ticket service UUIDs ("ticket_ble_uuid"). */
    @JvmStatic
    fun isBleTicketsEnabled(): Boolean = !appFeatures?.ticketBleUuid.isNullOrEmpty()
}
