/*
 * Builds a fresh object on each get() call, chosen by the fixed id given at construction, so each
 * instance acts as the provider for one binding. Most ids build a view model whose only
 * constructor argument is the CityExport from appComponent. A few view models also take the
 * virtual card worker, the view model store provider, the migration helper or the regions helper
 * from that same component. Ids 24 and 29 build NewsListProvider and OperationsListProvider around
 * this provider, while ids 23 and 28 obtain those objects through viewModelComponent instead. Any
 * id outside 0..53 ends in an AssertionError.
 */
package ru.cyvezo.transport

import androidx.lifecycle.MutableLiveData

import ru.cyvezo.transport.AppComponent

import helpers.RegionsHelper
import helpers.ViewModelStoreProvider

import java.util.HashMap

import dagger.internal.Provider

import ru.cyvezo.transport.activity.LocationViewModel
import ru.cyvezo.transport.activity.ServerConnectViewModel
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.activity.SharedVirtualCardRestoreViewModel
import ru.cyvezo.transport.activity.SplashFragmentViewModel
import ru.cyvezo.transport.activity.TransportCardFragmentViewModel
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel
import ru.cyvezo.transport.fragment.CardBalanceFragmentViewModel
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import ru.cyvezo.transport.fragment.CardNumberFragmentViewModel
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel
import ru.cyvezo.transport.fragment.DrawerBottomSheetFragmentViewModel
import ru.cyvezo.transport.fragment.EmailEditConfirmFragmentViewModel
import ru.cyvezo.transport.fragment.EmailEditFragmentViewModel
import ru.cyvezo.transport.fragment.FaqFragmentViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.FavoriteListFragmentViewModel
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel
import ru.cyvezo.transport.fragment.HomeFragmentViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.LocationFragmentViewModel
import ru.cyvezo.transport.fragment.MapFragmentViewModel
import ru.cyvezo.transport.fragment.NewsFragmentViewModel
import ru.cyvezo.transport.fragment.NewsIconsViewModel
import ru.cyvezo.transport.fragment.NewsListFragmentViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel
import ru.cyvezo.transport.fragment.OperationFragmentViewModel
import ru.cyvezo.transport.fragment.OperationsListFragmentViewModel
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel
import ru.cyvezo.transport.fragment.ProfileViewModel
import ru.cyvezo.transport.fragment.PurchaseFragmentViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesFragmentViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.SettingsFragmentViewModel
import ru.cyvezo.transport.fragment.SignupCityFragmentViewModel
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel
import ru.cyvezo.transport.fragment.SignupProfileFragmentViewModel
import ru.cyvezo.transport.fragment.SignupRegionFragmentViewModel
import ru.cyvezo.transport.fragment.SignupSecureFragmentViewModel
import ru.cyvezo.transport.fragment.SupportFragmentViewModel
import ru.cyvezo.transport.fragment.TicketViewModel
import ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.MigrationHelperImpl
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker

/**
 * Провайдер зависимостей: создаёт объект по его номеру [id]
 */
class ViewModelFactoryProvider(@JvmField val appComponent: AppComponent, val viewModelComponent: ViewModelComponentImpl, val id: Int) : Provider<Any> {

    /**
     * Nothing is cached here. Each call runs a constructor again, so two get() calls on the same
     * id return two distinct objects.
     */
    override fun get(): Any {
        // Ids 0..53 follow the alphabetical order of the simple names of the built classes, so 18
        // LocationFragmentViewModel comes before 19 LocationViewModel. Only the stored id picks
        // the branch, so renumbering changes what every holder of an existing provider receives.
        when(id) {
            0 -> {
                // Provider.get() returns Any and each result is cast. A binding of another type
                // fails here with ClassCastException at run time, not at compile time.
                return AttachCardFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            1 -> {
                return BannersViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            2 -> {
                // BlePayVirtualCardViewModel is built with no arguments, so no provider is
                // consulted.
                return BlePayVirtualCardViewModel(
                )
            }
            3 -> {
                return BleVCardTicketViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            4 -> {
                return CardBalanceFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            5 -> {
                return CardNfcFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            6 -> {
                return CardNumberFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            7 -> {
                return DeviceListFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            8 -> {
                return DrawerBottomSheetFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            9 -> {
                return EmailEditConfirmFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            10 -> {
                return EmailEditFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            11 -> {
                return FaqFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            12 -> {
                return FaqViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            13 -> {
                return FavoriteCardsViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            14 -> {
                appComponent.cityExportProvider.get() as CityExport
                // FavoriteListFragmentViewModel is constructed with no arguments.
                return FavoriteListFragmentViewModel(
                )
            }
            15 -> {
                return FeedbackFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            16 -> {
                return HomeFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            17 -> {
                return InfoViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            18 -> {
                return LocationFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            19 -> {
                // LocationViewModel, in the activity package, takes no dependencies, unlike
                // LocationFragmentViewModel at id 18.
                return LocationViewModel(
                )
            }
            20 -> {
                return MapFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            21 -> {
                return NewsFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            22 -> {
                return NewsIconsViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            23 -> {
                // The list provider comes from viewModelComponent.newsListProvider, which must
                // yield a NewsListProvider, such as one built by the id 24 branch, or the cast
                // throws.
                return NewsListFragmentViewModel(
                    viewModelComponent.newsListProvider.get() as NewsListProvider
                )
            }
            24 -> {
                // NewsListProvider receives this provider instance itself, whose id is 24 in this
                // branch.
                return NewsListProvider(
                    this
                )
            }
            25 -> {
                return NewsViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            26 -> {
                return NotificationsFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            27 -> {
                return OperationFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            28 -> {
                // This mirrors id 23: the argument comes from
                // viewModelComponent.operationsListProvider and must be an OperationsListProvider.
                return OperationsListFragmentViewModel(
                    viewModelComponent.operationsListProvider.get() as OperationsListProvider
                )
            }
            29 -> {
                // OperationsListProvider receives this instance, whose id is 29 here, just as id
                // 24 does for news.
                return OperationsListProvider(
                    this
                )
            }
            30 -> {
                return PaymethodListFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            31 -> {
                return PersonalEditFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            32 -> {
                // ProfileViewModel takes two arguments in this order: CityExport, then
                // ViewModelStoreProvider. Both come from appComponent.
                return ProfileViewModel(
                    appComponent.cityExportProvider.get() as CityExport,
                    appComponent.viewModelStoreProvider.get() as ViewModelStoreProvider
                )
            }
            33 -> {
                return PurchaseFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            34 -> {
                return RegionMapViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            35 -> {
                return ServerConnectViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            36 -> {
                appComponent.cityExportProvider.get() as CityExport
                return ServicesFragmentViewModel(
                )
            }
            37 -> {
                return ServicesViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            38 -> {
                // The second argument is the VirtualCipurseCardWorker from
                // appComponent.virtualCardWorkerProvider, so that binding must exist before
                // settings can be shown.
                return SettingsFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport,
                    appComponent.virtualCardWorkerProvider.get() as VirtualCipurseCardWorker
                )
            }
            39 -> {
                return SharedCardInfoViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            40 -> {
                return SharedVirtualCardIssueViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            41 -> {
                appComponent.cityExportProvider.get() as CityExport
                // SharedVirtualCardRestoreViewModel is constructed with no arguments and returned
                // as is.
                val model = SharedVirtualCardRestoreViewModel(
                )
                MutableLiveData<Any?>()
                MutableLiveData<Any?>()
                HashMap<Any?, Any?>()
                return model
            }
            42 -> {
                appComponent.cityExportProvider.get() as CityExport
                // SignupCityFragmentViewModel is constructed with no arguments and returned as is.
                val model = SignupCityFragmentViewModel(
                )
                MutableLiveData(true)
                return model
            }
            43 -> {
                // Ids 43 to 47 cover the sign-up screens. Each takes only the CityExport.
                return SignupConfirmFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            44 -> {
                return SignupEmailFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            45 -> {
                return SignupProfileFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            46 -> {
                return SignupRegionFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            47 -> {
                return SignupSecureFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            48 -> {
                // The splash view model needs three bindings, passed in constructor order:
                // CityExport, MigrationHelperImpl, RegionsHelper. A missing or mistyped one fails
                // when this id is requested.
                return SplashFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport,
                    appComponent.migrationHelperProvider.get() as MigrationHelperImpl,
                    appComponent.regionsHelperProvider.get() as RegionsHelper
                )
            }
            49 -> {
                return SupportFragmentViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            50 -> {
                return TicketViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            51 -> {
                appComponent.cityExportProvider.get() as CityExport
                // TransportCardFragmentViewModel is constructed with no arguments.
                return TransportCardFragmentViewModel(
                )
            }
            52 -> {
                appComponent.cityExportProvider.get() as CityExport
                // VirtualCardFragmentViewModel is constructed with no arguments, while
                // VirtualCardViewModel at id 53 takes the CityExport.
                return VirtualCardFragmentViewModel(
                )
            }
            53 -> {
                // Id 53 is the highest handled value, so a new binding needs id 54 and a branch of
                // its own.
                return VirtualCardViewModel(
                    appComponent.cityExportProvider.get() as CityExport
                )
            }
            else -> {
                // AssertionError(id) uses the id as its message, so a provider built with id 54
                // fails with "54" on its first get().
                throw AssertionError(id)
            }
        }
    }
}
