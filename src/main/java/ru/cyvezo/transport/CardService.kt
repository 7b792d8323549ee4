package ru.cyvezo.transport

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.settings.AppConfig
import kotlinx.coroutines.runBlocking
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker

/**
 * The card service partner apps bind (ICardService): its binder is CardServiceImpl, whose calls
 * (CardServiceStub) reach the backend through this service's facade, in the region each call names.
 */
class CardService : Service() {

    /** The backend facade of the app's graph. */
    val cityExport: CityExport
        get() = (application as App).component.cityExportProvider.get()

    /** The virtual-card worker of the app's graph; building it gives cityExport its card store. */
    val cardWorker: VirtualCipurseCardWorker
        get() = (application as App).component.virtualCardWorkerProvider.get()

    /** The e-mail of the sign-up a partner app started (signup), stored with the account once confirmed. */
    var signupEmail = ""

    override fun onBind(intent: Intent): IBinder = CardServiceImpl(this)

    companion object {
        /** The region [id] of the region list the app loaded, else of the backend's list; null if unknown. */
        @JvmStatic
        fun findRegionItem(service: CardService, id: Int): RegionItem? {
            val regions = AppConfig.regionItems
                ?: runBlocking { service.cityExport.mapRepository.getRegions(service.cityExport.api.language) }
            return regions.firstOrNull { it.id == id }
        }
    }
}
