/*
 * Resolves each Hilt view model by class name to a numbered entry of ViewModelFactoryProvider.
 * VIEW_MODELS holds the class names and their numbers; getHiltViewModelMap turns every pair into a
 * provider, and keySet tells HiltViewModelFactory which classes it can build. Builder collects the
 * SavedStateHandle that HiltViewModelFactory passes in and hands it to the new component in build.
 * Every provider made by viewModelProvider is a fresh ViewModelFactoryProvider that gets this
 * component and appComponent, so view models made from one component share its SavedStateHandle.
 */
package ru.cyvezo.transport

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.LazyClassKeyMap
import javax.inject.Provider
import ru.cyvezo.transport.activity.SignupFragmentViewModel

/**
 * The view-model part of the graph: HiltViewModelFactory builds one for each view model it
 * creates (through [Builder]) and takes the view model's provider from [getHiltViewModelMap].
 * ViewModelFactoryProvider builds the view models from this component and [appComponent]; the
 * one it does not number, SignupFragmentViewModel, is built here.
 */
class ViewModelComponentImpl(@JvmField val appComponent: AppComponent, val savedStateHandle: SavedStateHandle?) :
    GeneratedComponent, ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {

    /** The paging source factories of the news and operations lists, new ones on each get. */
    val newsListProvider: Provider<Any> = Provider { viewModelProvider(24).get() }

    /**
     * Entries 24 and 29 are not in VIEW_MODELS, so HiltViewModelFactory never looks them up. They
     * are reached only through these two providers.
     */
    val operationsListProvider: Provider<Any> = Provider { viewModelProvider(29).get() }

    /**
     * Builds a new map on each call, and each entry is a new ViewModelFactoryProvider. For
     * example, the NewsListFragmentViewModel name maps to viewModelProvider(23), which is
     * ViewModelFactoryProvider(appComponent, this, 23).
     */
    @Suppress("UNCHECKED_CAST")
    override fun getHiltViewModelMap(): Map<Class<*>, Provider<ViewModel>> {
        // Keyed by class-name strings because LazyClassKeyMap.of takes names, as keySet does.
        val providers = HashMap<String, Provider<ViewModel>>()
        // The unchecked cast is needed because ViewModelFactoryProvider is typed as Provider<Any>,
        // while the map's contract wants Provider<ViewModel>.
        VIEW_MODELS.forEach { (name, id) -> providers[name] = viewModelProvider(id) as Provider<ViewModel> }
        // Added after the loop. Its name is not in VIEW_MODELS, so nothing overwrites it. Each get
        // builds a new view model on the single CityExport that AppComponent's DoubleCheck
        // provider keeps.
        providers[SignupFragmentViewModel::class.java.name] =
            Provider { SignupFragmentViewModel(appComponent.cityExportProvider.get()) }
        // The names here and in keySet both come from VIEW_MODELS plus SignupFragmentViewModel. A
        // new view model therefore has to be added to VIEW_MODELS, or next to
        // SignupFragmentViewModel in both places.
        return LazyClassKeyMap.of(providers)
    }

    /**
     * No view model here uses assisted injection, so the assisted map is empty.
     */
    override fun getHiltViewModelAssistedMap(): Map<Class<*>, Any> = emptyMap()

    /** Entry [id] of ViewModelFactoryProvider. */
    fun viewModelProvider(id: Int): Provider<Any> = ViewModelFactoryProvider(appComponent, this, id)

    /**
     * HiltViewModelFactory makes one Builder per view model it creates. It calls savedStateHandle
     * and viewModelLifecycle before build.
     */
    class Builder(val appComponent: AppComponent) : ViewModelComponentBuilder {
        // Stays null if build runs before savedStateHandle, and the component then carries a null
        // handle.
        private var savedStateHandle: SavedStateHandle? = null

        override fun savedStateHandle(handle: SavedStateHandle): ViewModelComponentBuilder {
            savedStateHandle = handle
            // Returns the same builder so the calls can be chained.
            return this
        }

        // The lifecycle is dropped, so the component keeps no ViewModelLifecycle.
        override fun viewModelLifecycle(lifecycle: ViewModelLifecycle): ViewModelComponentBuilder = this

        // Each build makes a separate component; only appComponent is shared between them.
        override fun build(): ViewModelComponent = ViewModelComponentImpl(appComponent, savedStateHandle)
    }

    /**
     * The numbers skip 24 and 29, the paging-source factories used by newsListProvider and
     * operationsListProvider. A new entry needs a number that ViewModelFactoryProvider handles and
     * that no other entry uses.
     */
    companion object {
        /** The view models HiltViewModelFactory builds here, by class name, with their entry in ViewModelFactoryProvider. */
        val VIEW_MODELS: Map<String, Int> = mapOf(
            "ru.cyvezo.transport.fragment.AttachCardFragmentViewModel" to 0,
            "ru.cyvezo.transport.fragment.BannersViewModel" to 1,
            "ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel" to 2,
            "ru.cyvezo.transport.fragment.BleVCardTicketViewModel" to 3,
            "ru.cyvezo.transport.fragment.CardBalanceFragmentViewModel" to 4,
            "ru.cyvezo.transport.fragment.CardNfcFragmentViewModel" to 5,
            "ru.cyvezo.transport.fragment.CardNumberFragmentViewModel" to 6,
            "ru.cyvezo.transport.fragment.DeviceListFragmentViewModel" to 7,
            "ru.cyvezo.transport.fragment.DrawerBottomSheetFragmentViewModel" to 8,
            "ru.cyvezo.transport.fragment.EmailEditConfirmFragmentViewModel" to 9,
            "ru.cyvezo.transport.fragment.EmailEditFragmentViewModel" to 10,
            "ru.cyvezo.transport.fragment.FaqFragmentViewModel" to 11,
            "ru.cyvezo.transport.fragment.FaqViewModel" to 12,
            "ru.cyvezo.transport.fragment.FavoriteCardsViewModel" to 13,
            "ru.cyvezo.transport.fragment.FavoriteListFragmentViewModel" to 14,
            "ru.cyvezo.transport.fragment.FeedbackFragmentViewModel" to 15,
            "ru.cyvezo.transport.fragment.HomeFragmentViewModel" to 16,
            "ru.cyvezo.transport.fragment.InfoViewModel" to 17,
            "ru.cyvezo.transport.fragment.LocationFragmentViewModel" to 18,
            "ru.cyvezo.transport.activity.LocationViewModel" to 19,
            "ru.cyvezo.transport.fragment.MapFragmentViewModel" to 20,
            "ru.cyvezo.transport.fragment.NewsFragmentViewModel" to 21,
            "ru.cyvezo.transport.fragment.NewsIconsViewModel" to 22,
            "ru.cyvezo.transport.fragment.NewsListFragmentViewModel" to 23,
            "ru.cyvezo.transport.fragment.NewsViewModel" to 25,
            "ru.cyvezo.transport.fragment.NotificationsFragmentViewModel" to 26,
            "ru.cyvezo.transport.fragment.OperationFragmentViewModel" to 27,
            "ru.cyvezo.transport.fragment.OperationsListFragmentViewModel" to 28,
            "ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel" to 30,
            "ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel" to 31,
            "ru.cyvezo.transport.fragment.ProfileViewModel" to 32,
            "ru.cyvezo.transport.fragment.PurchaseFragmentViewModel" to 33,
            "ru.cyvezo.transport.fragment.RegionMapViewModel" to 34,
            "ru.cyvezo.transport.activity.ServerConnectViewModel" to 35,
            "ru.cyvezo.transport.fragment.ServicesFragmentViewModel" to 36,
            "ru.cyvezo.transport.fragment.ServicesViewModel" to 37,
            "ru.cyvezo.transport.fragment.SettingsFragmentViewModel" to 38,
            "ru.cyvezo.transport.activity.SharedCardInfoViewModel" to 39,
            "ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel" to 40,
            "ru.cyvezo.transport.activity.SharedVirtualCardRestoreViewModel" to 41,
            "ru.cyvezo.transport.fragment.SignupCityFragmentViewModel" to 42,
            "ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel" to 43,
            "ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel" to 44,
            "ru.cyvezo.transport.fragment.SignupProfileFragmentViewModel" to 45,
            "ru.cyvezo.transport.fragment.SignupRegionFragmentViewModel" to 46,
            "ru.cyvezo.transport.fragment.SignupSecureFragmentViewModel" to 47,
            "ru.cyvezo.transport.activity.SplashFragmentViewModel" to 48,
            "ru.cyvezo.transport.fragment.SupportFragmentViewModel" to 49,
            "ru.cyvezo.transport.fragment.TicketViewModel" to 50,
            "ru.cyvezo.transport.activity.TransportCardFragmentViewModel" to 51,
            "ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel" to 52,
            "ru.cyvezo.transport.fragment.VirtualCardViewModel" to 53
        )

        /** The key set of HiltViewModelFactory: the view models above and SignupFragmentViewModel, which is built here. */
        val keySet: Map<Class<*>, Boolean> = LazyClassKeyMap.of(
            VIEW_MODELS.keys.plus(SignupFragmentViewModel::class.java.name).associateWith { true }
        )
    }
}
