package ru.cyvezo.transport

import android.content.Context
import app.data.RegionRepositoryImpl
import app.settings.SettingsState
import app.settings.SettingsUtils
import app.map.tags.MapRepository
import app.map.tags.ServerRepositoryImpl
import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.ticket.TicketCheckResult
import ru.cyvezo.transport.api.repository.AuthRepository
import ru.cyvezo.transport.api.repository.BannerService
import ru.cyvezo.transport.api.repository.CardOptionsRepository
import ru.cyvezo.transport.api.repository.CardRepository
import ru.cyvezo.transport.api.repository.CityRepository
import ru.cyvezo.transport.api.repository.DeviceRepository
import ru.cyvezo.transport.api.repository.EmailRepository
import ru.cyvezo.transport.api.repository.FaqRepository
import ru.cyvezo.transport.api.repository.FavoritesRepository
import ru.cyvezo.transport.api.repository.InfoRepository
import ru.cyvezo.transport.api.repository.NewsRepository
import ru.cyvezo.transport.api.repository.OperationRepository
import ru.cyvezo.transport.api.repository.PaymethodRepository
import ru.cyvezo.transport.api.repository.ServiceRepository
import ru.cyvezo.transport.api.repository.UserRepository
import ru.cyvezo.transport.api.repository.VirtualCards
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type
import ru.cyvezo.transport.cache.AppDatabase
import ru.cyvezo.transport.virtualcard.CardStorage
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import ru.cyvezo.transport.virtualcard.WorkerCardStorage

/**
 * The app's backend: one repository per area, all on one ApiClient (base URL from the "api_url"
 * setting). cardStorage is the local virtual-card store, handed in by whoever builds this object.
 */
class CityExport(context: Context, val api: ApiClient = ApiClient(context)) {

    constructor(context: Context, cardStorage: CardStorage) : this(context) {
        this.cardStorage = cardStorage
    }

    private val appContext: Context = context.applicationContext ?: context

    /** Local store of the user's virtual cards. */
    lateinit var cardStorage: CardStorage

    /** The virtual-card worker behind cardStorage, under the names the screens call it by. */
    val cardManager: VirtualCipurseCardWorker get() = (cardStorage as WorkerCardStorage).worker
    val cardSelector get() = cardManager
    val cipurseCardWorker get() = cardManager
    val cardDirectory get() = cardManager

    val repository = CardRepository(api)
    val cardOptionsRepository = CardOptionsRepository(api)
    val operationRepository = OperationRepository(api)
    val paymethodRepository = PaymethodRepository(api)
    val favorites = FavoritesRepository(api)
    val cityRepository = CityRepository(api)
    val regionRepository = RegionRepositoryImpl(appContext, api)
    val mapRepository = MapRepository(api) { AppDatabase.getInstance(appContext).mapDao() }
    val news = NewsRepository(api)
    val faq = FaqRepository(api)
    val bannerService = BannerService(api)
    val serviceRepository = ServiceRepository(api)
    val tagHelper = InfoRepository(api)
    /** After a restart the stored account signs in: its user id and, once unlocked, its key. */
    val auth = AuthRepository(api).apply {
        credentialsProvider = {
            SettingsUtils.cachedKey?.takeIf { SettingsState.userId > 0 }?.let { SettingsState.userId.toString() to String(it) }
        }
    }
    val emailRepository = EmailRepository(api)
    val userRepository = UserRepository(api)
    val deviceRepository = DeviceRepository(api)
    val serverRepository = ServerRepositoryImpl(api)
    val virtualCards = VirtualCards(api) { if (this::cardStorage.isInitialized) cardStorage else null }

    /**
     * Checks a ticket: mode is TicketViewModel.MODE_QR / MODE_NFC / MODE_BLE, transportStop the scanned
     * or typed ticket code, affiliate any further codes read with it.
     */
    suspend fun runTicket(affiliate: List<*>?, mode: Int, transportStop: String?): TicketCheckResult =
        api.post<TicketCheckResult>(
            "tickets/check",
            mapOf(
                "mode" to mode, "code" to transportStop, "affiliate" to affiliate?.map { it?.toString() },
                "region" to api.regionId
            ),
            type<TicketCheckResult>()
        ).require()
}
