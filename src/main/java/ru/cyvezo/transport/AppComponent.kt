package ru.cyvezo.transport

import android.app.Application
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.DoubleCheck
import helpers.RegionsHelper
import javax.inject.Provider
import ru.cyvezo.transport.cache.AppDatabase
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao

/**
 * The app's object graph. App.onCreate builds it once and hands it on through
 * App.generatedComponent(): Hilt's glue in the activities, fragments and widgets reaches it from
 * there (ActivityComponent for activities and fragments, ViewModelComponentImpl for view models).
 *
 * Each provider gives one object for the whole app. The providers whose classes are not in every
 * build are extension properties in their own files (VirtualCardWorkerModule.kt,
 * MigrationModule.kt, SessionModule.kt) and keep their single object in [scoped].
 */
class AppComponent(val application: Application) : GeneratedComponent,
    FragmentGetContextFix.FragmentGetContextFixEntryPoint {

    val database: AppDatabase = AppDatabase.getInstance(application)

    val cardProfileDaoProvider: Provider<CardProfileDao> = Provider { database.cardProfileDao() }

    val cardTicketDaoProvider: Provider<BleVCardTicketDao> = Provider { database.bleVCardTicketDao() }

    /** The backend facade; its cardStorage is set when the virtual-card worker is built. */
    @JvmField
    val cityExportProvider: Provider<CityExport> = DoubleCheck.provider(Provider { CityExport(application) })

    /** The start-up API, on the same ApiClient as CityExport. */
    val regionsHelperProvider: Provider<RegionsHelper> =
        DoubleCheck.provider(Provider { RegionsHelper(application, cityExportProvider.get().api) })

    private val scopedProviders = HashMap<String, Provider<*>>()

    /** The one provider named [name], made by [create] on first use and kept for the app's life. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> scoped(name: String, create: () -> Provider<T>): Provider<T> =
        scopedProviders.getOrPut(name) { DoubleCheck.provider(create()) } as Provider<T>

    /** No binding of @DisableFragmentGetContextFix, so Hilt keeps its default. */
    override fun getDisableFragmentGetContextFix(): Set<Boolean> = emptySet()
}
