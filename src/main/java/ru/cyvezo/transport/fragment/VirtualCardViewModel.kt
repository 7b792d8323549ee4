package ru.cyvezo.transport.fragment

import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cards.CardReference
import app.errors.ErrorState
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DateFormatSettings
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.ui.CardByNumberLookupJob
import app.ui.SelectCardJob
import app.ui.VirtualCardColorLoader
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.VirtualCardStatus
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.PCardInfoField
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/**
 * The user's virtual cards as the screens show them, shared by the activity's screens. The cards
 * are known by vid: the vids come from the local card store (CityExport.cardStorage) or, without
 * one, from the backend's user check; their number, expiry and status from the backend's status
 * check (which also writes each status to the card store). Profiles and colours are the reference
 * data the cards point to by id. Several screens name the same data differently, so some members
 * below are other names of one LiveData.
 */
class VirtualCardViewModel(val cityExport: CityExport) : ViewModel() {

    /** The backend facade and the card worker behind it, under the names the screens use. */
    val repository get() = cityExport
    val cardRepository get() = cityExport

    /** vid -> the card's printed number and expiry date. */
    val cardListItems = MutableLiveData<HashMap<String, CardListItem>>(HashMap())
    val cards get() = cardListItems
    val virtualCards get() = cardListItems
    val cardItemsMap get() = cardListItems
    val cardsByNumber get() = cardListItems

    /** The user's cards in list order (the order of the card store). */
    val cardList = MutableLiveData<List<CardListItem>>(emptyList())
    val cardIds get() = cardList

    /** vid -> last backend status (200 = valid for payment). */
    val cardStatuses = MutableLiveData<HashMap<String, Int>>(HashMap())

    /** vid -> expiry date in DateFormatSettings.sourceFormat(). */
    val expDates = MutableLiveData<HashMap<String, String>>(HashMap())

    /** vid -> expiry state of the card (EXPIRED, LIMITED within 7 days, AVAILABLE, NO_LIMIT). */
    val expDateStatuses = MutableLiveData<HashMap<String, VirtualCardExpDateStatus>>(HashMap())

    /** vid -> the name and colour the user gave the card. */
    val visualInfos = MutableLiveData<HashMap<String, VirtualCardVisualInfo>>(HashMap())
    val visualInfo get() = visualInfos

    /** vid -> picture of the card. */
    val cardImages = MutableLiveData<HashMap<String, String>>(HashMap())

    /** vid -> personal data printed on the card. */
    val cardDetails = MutableLiveData<HashMap<String, PCardInfoDetail>>(HashMap())
    val personalCardInfo get() = cardDetails

    /** vid -> true once the card is set up on this device for paying. */
    val activatedMap = MutableLiveData<HashMap<String, Boolean>>(HashMap())

    /** Profile id -> profile of the region's cards. */
    val profiles = MutableLiveData<HashMap<Int, CardProfile>>(HashMap())
    val profilesLiveData get() = profiles

    /** Profile id -> the personal data the profile asks for at issue (label and caption). */
    val profileFields = MutableLiveData<HashMap<Int, List<PCardInfoField>>>(HashMap())

    /** vid -> profile id of the card. */
    val colorIndexes = MutableLiveData<HashMap<String, Int>>(HashMap())
    val profileIds get() = colorIndexes
    val cardProfileIds get() = colorIndexes
    val colorIdsLiveData get() = colorIndexes

    /** Colour id -> colour of the profiles. */
    val colorsById = MutableLiveData<HashMap<Int, CardColor>>(HashMap())
    val cardColors get() = colorsById
    val colorMap get() = colorsById
    val colors get() = colorsById
    val colorsLiveData get() = colorsById

    /** The last issue the user started (its payment page when it has a price). */
    val issueResult = MutableLiveData<CardIssueOperation?>()

    /** vids whose status is being checked. */
    val pendingIds = MutableLiveData<List<String>>(emptyList())

    /** The vid chosen for paying, or null. */
    val selectedCard = MutableLiveData<String?>()

    /** The last status answer of every card of the user. */
    var userCards: List<VirtualCardStatus> = emptyList()
    val allCards = MutableLiveData<List<VirtualCardStatus>>(emptyList())
    val nonVirtualCards = MutableLiveData<List<VirtualCardStatus>>(emptyList())
    val activeCards = MutableLiveData<List<VirtualCardStatus>>(emptyList())

    /** Card id -> state of the background work on it (StatusText pending / active / done). */
    val workStatuses = MutableLiveData<HashMap<Int, String>>(HashMap())

    val loadingState = MutableLiveData(false)
    val inProgress = MutableLiveData(false)
    val updateSignal = MutableLiveData(false)
    val refreshSignal = MutableLiveData(false)
    val cardUpdated = MutableLiveData(false)
    val isBleAvailable = MutableLiveData(false)

    // The virtual-card panel's names for what the model holds (TransportCardChildFragment observes
    // them): the cards' names and colours, personal data, profiles, photos, errors, the removal pulse.
    val cardNames get() = visualInfos
    val cardDescriptions get() = cardDetails
    val cardTitles get() = profiles
    val cardLogos get() = cardImages
    val messageEvents get() = errorState
    val removeEvents get() = updateSignal
    val bruteForceMap get() = activatedMap
    val lastUpdateTime get() = cardStatuses
    // What the panel observes that no card source here reports: balances and deposits of the cards,
    // the NFC reader's state, the BLE ticket sessions.
    val balances = MutableLiveData<HashMap<String, Int>>(HashMap())
    val cardDeposits = MutableLiveData<HashMap<String, Int>>(HashMap())
    val nfcStateEvents = MutableLiveData<Int>()
    val sessions = MutableLiveData<HashMap<String, Any>>(HashMap())
    val sessionStates = MutableLiveData<HashMap<String, Int>>(HashMap())

    /** What a deposit of [minDeposit] still lacks: the panel has no balance of the card, so all of it. */
    fun getMissingDeposit(minDeposit: Int): Int = minDeposit

    /** The panel opened over the card page: the card page's check results are the model's. */
    fun bindCardInfo(activity: FragmentActivity, cardInfo: HashMap<String, CardCheckResult>) {
        virtualCardList.value = cardInfo
    }

    /** The first-issue banner was shown (the panel opened on its add page). */
    fun markFirstBannerShown() {
        vcardPreferences().edit().putBoolean("virtual-card-first-banner-shown", true).apply()
    }
    val errorState = MutableLiveData<ErrorState?>()

    /** When the cards were last loaded from the backend / their status last read (ms). */
    var lastSyncTime = 0L
    var lastCheckTime = 0L

    var isRestoring = false
    var isScreenActive = false
    var isVirtualCardShown = false

    /** State of the status sync loop (app.ui.syncVirtualCards). */
    var syncPending = false
    var skipSync = false
    var pendingCardId: String? = null
    var syncLoop: Job? = null
    val normalIntervalMs = TimeUnit.MINUTES.toMillis(30)
    val fastIntervalMs = TimeUnit.SECONDS.toMillis(30)

    /** True when the cards are older than the sync interval (or were never loaded). */
    val needsRefresh: Boolean
        get() = System.currentTimeMillis() - lastSyncTime > normalIntervalMs

    fun loadCards() {
        viewModelScope.launch {
            try {
                reloadCards(this@VirtualCardViewModel, false)
                updateCardLists(this@VirtualCardViewModel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorState.value = ErrorState(e)
            }
        }
    }

    /** Loads what the cards refer to by id: the region's profiles and their colours. */
    fun loadKeys() {
        viewModelScope.launch {
            try {
                loadProfiles()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.log(DeviceUtils.logger, "VCARD", "profiles ${e.message}")
            }
        }
    }

    /** Loads the colours of the known profiles again. */
    fun loadAndUpdateVCardColors() {
        viewModelScope.launch {
            try {
                loadColors()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.log(DeviceUtils.logger, "VCARD", "colors ${e.message}")
            }
        }
    }

    fun refresh(force: Boolean = false) {
        if (force || needsRefresh) reload()
    }

    fun reload() {
        viewModelScope.launch {
            try {
                reloadCards(this@VirtualCardViewModel, true)
                updateCardLists(this@VirtualCardViewModel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorState.value = ErrorState(e)
            }
        }
    }

    /** Shows the cards again from the statuses kept on the device, without asking the backend. */
    fun refreshCards(from: Int = 0) {
        viewModelScope.launch {
            refreshState(this@VirtualCardViewModel)
            updateCardLists(this@VirtualCardViewModel)
        }
    }

    fun setLoading(loading: Boolean) {
        loadingState.value = loading
    }

    /** Chooses the card (by vid or by printed number) for paying. */
    fun selectCard(card: String) {
        val vid = if (cardListItems.value?.containsKey(card) == true) card else getCardId(card) ?: return
        selectedCard.value = vid
        viewModelScope.launch(block = SelectCardJob(this, vid, null) as suspend CoroutineScope.() -> Unit)
    }

    /** Chooses the card at this position of the card list. */
    fun selectCard(index: Int) {
        val item = cardList.value?.getOrNull(index) ?: return
        selectCard(item.number)
    }

    /** A validator session (PushBridge.changeCardState) changed the state of the chosen card. */
    fun updateCardState(status: Int) {
        cardState.postValue(status)
    }

    /** The state of the background work on a card, as the work observers report it. */
    fun setStatus(cardId: Int, status: String) {
        val statuses = HashMap(workStatuses.value ?: HashMap())
        statuses[cardId] = status
        workStatuses.value = statuses
    }

    /** Gives a removed card back to the user by its printed number: it is set up on this device again. */
    fun restoreCard(number: String?) {
        if (number.isNullOrEmpty()) return
        isRestoring = true
        viewModelScope.launch {
            try {
                val card = cityExport.virtualCards.service().restoreCard(number)
                if (!withContext(Dispatchers.IO) { provision(card.vid, card.number, card.profile, card.auth, card.init, card.data, card.pdata) }) {
                    throw IllegalStateException("Card setup refused")
                }
                reloadCards(this@VirtualCardViewModel, true)
                updateCardLists(this@VirtualCardViewModel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorState.value = ErrorState(e)
            }
            isRestoring = false
        }
    }

    /** No card is left: the choice and the lists are cleared. */
    fun handleEmptyCardList() {
        selectedCard.value = null
        vcardPreferences().edit().remove("virtual-card-selected").commit()
        cardList.value = emptyList()
    }

    /** The chosen card must still be one of the user's cards; otherwise the choice is dropped. */
    suspend fun checkDefaultCard() {
        val vid = selectedVid() ?: return
        val userVids = userCardIds()
        if (vid !in userVids) {
            selectedCard.value = null
            vcardPreferences().edit().remove("virtual-card-selected").commit()
        } else {
            selectedCard.value = vid
        }
    }

    /** Starts the BLE pay mode when the device has Bluetooth switched on. */
    fun startBle() {
        val available = try {
            val manager = App.appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            manager?.adapter?.isEnabled == true
        } catch (e: Exception) {
            false
        }
        isBleAvailable.value = available && FeatureFlags.isBlePayEnabled()
    }

    fun hasVirtualCards(): Boolean = !cardList.value.isNullOrEmpty()

    fun isVirtualCard(number: String?): Boolean = getCardId(number) != null

    fun hasVirtualCard(number: String?): Boolean = isVirtualCard(number)

    /*
     * What the card-number page observes of the virtual cards (CardNumberFragment): the virtual
     * card's check results, its reference and a failure of opening it; the cards' list, whether the
     * cards changed and their visual information are the state above.
     */
    val virtualCardList = MutableLiveData<HashMap<String, CardCheckResult>?>()
    val virtualCardState = MutableLiveData<CardReference?>()
    val virtualCardEvent = MutableLiveData<ErrorState?>()
    val virtualCardInfo get() = cardList
    val virtualCardStatus get() = cardUpdated
    val virtualCardResult get() = visualInfos

    /** The state of the card a validator talks to (PushBridge.changeCardState): 1 search, 2 read, 3 paid, -2 failed. */
    val cardState = MutableLiveData<Int>()

    /*
     * The fast-pay page's names (FastPayFragment, FastPayCardObserver) for the state above: its
     * card state, the check results, reference and failure of the card page, the work in progress
     * and the failed request; the others only make the page redraw its cards.
     */
    val bleTicket get() = cardState
    val balanceChange get() = virtualCardList
    val serverTime get() = virtualCardState
    val travelCardsRegistration get() = virtualCardEvent
    val qrCode get() = errorState
    val barcode get() = inProgress
    val location get() = refreshSignal
    val connectError get() = updateSignal
    val cardUpdate get() = visualInfos
    val firstCard get() = pendingIds
    val changedCard get() = cardList
    val balance get() = cardListItems
    val cardSettings get() = activatedMap
    val discounts get() = cardImages
    val discountLocations get() = cardDetails

    /** Days left before the expiry of the user's card with this profile (0 when none or unknown). */
    fun getRemainingDays(profileId: Int): Int {
        val vid = colorIndexes.value?.entries?.firstOrNull { it.value == profileId }?.key ?: return 0
        val expiry = try { SimpleDateFormat(DateFormatSettings.sourceFormat()).parse(getExpDate(vid).ifEmpty { return 0 }) } catch (e: Exception) { null } ?: return 0
        return TimeUnit.MILLISECONDS.toDays(expiry.time - System.currentTimeMillis()).toInt()
    }

    /** The card page of the chosen card, from a screen that picked it ([title] is its name there). */
    fun openCardInfo(activity: FragmentActivity, title: String?) {
        openVirtualCard(activity, selectedCard.value ?: selectedVid() ?: return)
    }

    /** What opens the virtual card with this printed number: its vid (null for another card). */
    fun getVirtualCardData(number: String?): String? = getCardId(number)

    /** The virtual card's own page, in the Transport tab. */
    fun openVirtualCard(activity: FragmentActivity, vid: String) {
        (activity as? NewMainActivity)?.openCardScreen(cardNumber = vid)
    }

    /** The code the balance page shows for the virtual card: its printed number. */
    fun getCardCode(vid: String?): String = getCardNumber(vid) ?: ""

    /** The vid of the card with this printed number (spaces ignored). */
    fun getCardId(number: String?): String? {
        val wanted = number?.filter { !it.isWhitespace() } ?: return null
        val vid = Ref.ObjectRef<Any?>()
        runBlocking { CardByNumberLookupJob(vid, this@VirtualCardViewModel, wanted).run() }
        return vid.element as String?
    }

    fun getCardNumber(vid: String?): String? = cardListItems.value?.get(vid)?.number

    /** A vid or a printed number, answered as the printed number. */
    fun resolveCardNumber(card: String?): String = getCardNumber(card) ?: card ?: ""

    /** The card's own name, else the name of its profile. */
    fun getCardName(vid: String): String {
        val own = visualInfos.value?.get(vid)?.name
        if (!own.isNullOrEmpty()) return own
        return profiles.value?.get(colorIndexes.value?.get(vid))?.name ?: ""
    }

    fun getCardStatus(vid: String?): Int {
        if (vid == null) return 0
        return cardStatuses.value?.get(vid) ?: try {
            cityExport.cardStorage.getCardLastStatus(vid)
        } catch (e: Exception) {
            0
        }
    }

    fun getCardState(vid: String?): Int = getCardStatus(vid)

    fun getExpDate(vid: String?): String = expDates.value?.get(vid) ?: ""

    fun getExpDateStatus(vid: String?): VirtualCardExpDateStatus =
        expDateStatuses.value?.get(vid) ?: VirtualCardExpDateStatus.NO_LIMIT

    fun isCardLoading(vid: String?): Boolean = pendingIds.value?.contains(vid) == true

    /** The card's keys and data are not on the device (it cannot pay). */
    fun isSessionMissing(vid: String?): Boolean = vid == null || !cityExport.cardManager.cardFullDataPresent(vid)

    /**
     * Sets up on this device a card the backend issued or restored, as the card worker takes it: the
     * auth key material, the key container (init), the card data and the personal data; then the
     * card joins the user's cards. False when a step is refused.
     */
    fun provision(vid: String, number: String?, profileId: Int?, auth: String?, init: String?, data: String?, pdata: String?): Boolean {
        if (auth == null || init == null || data == null) return false
        val worker = cityExport.cardManager
        worker.issueCard(vid, auth, profileId)
        if (!worker.initCard(vid, init) || !worker.updateCardData(vid, data)) return false
        number?.let { worker.updateCardNumber(vid, it) }
        worker.updateCardPData(vid, pdata, null)
        worker.moveCardToUserSet(vid)
        return true
    }

    fun getIssuePrice(profileId: Int): Int = profiles.value?.get(profileId)?.issuePrice ?: 0

    fun getCardPrice(profileId: Int): Int = getIssuePrice(profileId)

    /** The issue sheets' promo amount: the profiles the backend gives carry none. */
    fun getPromoAmount(profileId: Int): Int = 0

    /** The profiles, as the restore sheet observes them to redraw its card. */
    val cardProfile get() = profiles

    /** The profiles the first-issue banner pages through, in the backend's order. */
    val profileList: List<CardProfile> get() = profiles.value.orEmpty().values.toList()

    /** Issues a card of the profile from the first-issue banner (no personal data, palette colour 0). */
    fun cardIssueForStub(issueTypeId: Int, payMethodId: Int, profileId: Int) {
        viewModelScope.launch(block = app.ui.IssueCardJob(this, "", 0, profileId))
    }

    /** Stores the card's new name and colour and republishes the card lists. */
    suspend fun updateVirtualCard(vid: String, info: VirtualCardVisualInfo) {
        cityExport.cardManager.updateCardVisualInfo(vid, info)
        visualInfos.value = HashMap(visualInfos.value.orEmpty()).also { it[vid] = info }
        updateCardLists(this)
    }

    /** The sync of card statuses needs background work; a warning is due when it is restricted. */
    fun isBackgroundWarningNeeded(): Boolean = !isBackgroundWorkAllowed()

    private suspend fun loadProfiles() {
        val items = cityExport.virtualCards.service().getProfiles(DeviceUtils.savedLanguage)
        val map = HashMap<Int, CardProfile>()
        val fields = HashMap<Int, List<PCardInfoField>>()
        for (item in items) {
            map[item.id] = CardProfile(item.id, item.name, item.period, item.issuePrice, item.extendPrice, item.color)
            fields[item.id] = item.fields.orEmpty()
        }
        profiles.value = map
        profileFields.value = fields
        try {
            // The captions the personal data sheet shows for each label.
            cityExport.cardManager.updateFields(fields.values.flatten())
            // The worker keeps the profiles with their colour ids (its colour store, the widgets' colour).
            cityExport.cardManager.updateCardProfilesInfo(map.values.toList())
        } catch (e: Exception) {
        }
        loadColors()
    }

    /** The colours the card worker lacks or keeps outdated come from the backend into the worker; the worker's colours are posted. */
    private suspend fun loadColors() {
        val worker = cityExport.cardManager
        val ids = worker.getCardColorsUpdateRequireIds(false)?.distinct().orEmpty()
        if (ids.isNotEmpty()) {
            worker.updateCardColorsInfo(cityExport.virtualCards.service().getColors(ids).map { CardColor(it.id, null, it.default, it.updated) })
        }
        coroutineScope { (VirtualCardColorLoader(this@VirtualCardViewModel, null) as suspend CoroutineScope.() -> Unit)(this) }
    }

    /** What the card worker keeps of each card on this device: name and colour, personal data, photo. */
    private suspend fun loadLocalData(vids: List<String>) {
        val worker = try {
            cityExport.cardManager
        } catch (e: Exception) {
            return
        }
        val infos = HashMap<String, VirtualCardVisualInfo>()
        val details = HashMap<String, PCardInfoDetail>()
        val images = HashMap<String, String>()
        for (vid in vids) {
            try {
                infos[vid] = worker.getCardVisualInfo(vid)
                worker.getPCardInfoDetail(vid)?.let { details[vid] = it }
                worker.getPCardPhoto(vid)?.let { images[vid] = it }
            } catch (e: Exception) {
            }
        }
        visualInfos.value = infos
        cardDetails.value = details
        cardImages.value = images
    }

    private suspend fun userCardIds(): List<String> = try {
        cityExport.cardStorage.getUserCardsList()
    } catch (e: UninitializedPropertyAccessException) {
        cityExport.virtualCards.service().checkUser().cards.orEmpty()
    }

    private fun selectedVid(): String? =
        vcardPreferences().getString("virtual-card-selected", null)?.takeIf { it.isNotEmpty() }

    private fun vcardPreferences() = App.appContext.getSharedPreferences(
        SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), Context.MODE_PRIVATE
    )

    companion object {

        /** The user's cards with their status, number and expiry from the backend. */
        @JvmStatic
        suspend fun reloadCards(vm: VirtualCardViewModel, force: Boolean) {
            if (!force && !vm.needsRefresh && !vm.cardListItems.value.isNullOrEmpty()) return
            vm.loadingState.value = true
            try {
                val vids = vm.userCardIds()
                vm.pendingIds.value = vids
                val statuses = if (vids.isEmpty()) emptyList() else vm.cityExport.virtualCards.service().checkCards(vids)
                val items = HashMap<String, CardListItem>()
                val codes = HashMap<String, Int>()
                val dates = HashMap<String, String>()
                val profileIds = HashMap<String, Int>()
                for (status in statuses) {
                    codes[status.vid] = status.status
                    val number = status.number ?: vm.cardListItems.value?.get(status.vid)?.number ?: continue
                    items[status.vid] = CardListItem(number, status.expdate, status.profile)
                    status.expdate?.let { dates[status.vid] = it }
                    status.profile?.let { profileIds[status.vid] = it }
                }
                vm.colorIndexes.value = profileIds
                vm.loadLocalData(vids)
                vm.userCards = statuses
                vm.cardListItems.value = items
                vm.cardStatuses.value = codes
                vm.expDates.value = dates
                vm.expDateStatuses.value = HashMap(dates.mapValues { expStatus(it.value) })
                vm.lastSyncTime = System.currentTimeMillis()
                vm.lastCheckTime = vm.lastSyncTime
            } finally {
                vm.pendingIds.value = emptyList()
                vm.loadingState.value = false
            }
        }

        /** Publishes the card lists the screens show, from the cards now known. */
        @JvmStatic
        suspend fun updateCardLists(vm: VirtualCardViewModel) {
            val items = vm.cardListItems.value ?: HashMap()
            val order = try {
                vm.cityExport.cardStorage.getUserCardsList()
            } catch (e: Exception) {
                items.keys.sorted()
            }
            vm.cardList.value = order.mapNotNull { items[it] } + items.filterKeys { it !in order }.values
            vm.allCards.value = vm.userCards
            vm.activeCards.value = vm.userCards.filter { it.status == 200 }
            if (vm.selectedCard.value == null) vm.selectedCard.value = vm.selectedVid()
        }

        /** Reads the card statuses kept on the device (after background work changed them). */
        @JvmStatic
        suspend fun refreshState(vm: VirtualCardViewModel) {
            val statuses = HashMap(vm.cardStatuses.value ?: HashMap())
            try {
                for (vid in vm.cityExport.cardStorage.getUserCardsList()) {
                    statuses[vid] = vm.cityExport.cardStorage.getCardLastStatus(vid)
                }
            } catch (e: Exception) {
            }
            vm.cardStatuses.value = statuses
            vm.lastCheckTime = System.currentTimeMillis()
        }

        /**
         * Whether the system lets the app's background work run: battery optimisation is off for
         * the app and background activity is not restricted.
         */
        @JvmStatic
        fun isBackgroundWorkAllowed(): Boolean = try {
            val context = App.appContext
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
            power.isIgnoringBatteryOptimizations(context.packageName) && !restricted
        } catch (e: Exception) {
            true
        }

        /** The same rule as the card worker: expired, 7 days or less left, more left, or no limit. */
        private fun expStatus(expDate: String): VirtualCardExpDateStatus {
            if (expDate.isEmpty() || expDate == "00000000000000" || expDate == "19700101000000" || expDate == "0") {
                return VirtualCardExpDateStatus.NO_LIMIT
            }
            val stop = try {
                SimpleDateFormat(DateFormatSettings.sourceFormat()).parse(expDate)?.time ?: -1L
            } catch (e: Exception) {
                -1L
            }
            val now = System.currentTimeMillis()
            if (now >= stop) return VirtualCardExpDateStatus.EXPIRED
            if (stop - now > TimeUnit.DAYS.toMillis(7)) return VirtualCardExpDateStatus.AVAILABLE
            return VirtualCardExpDateStatus.LIMITED
        }
    }
}
