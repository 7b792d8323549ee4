package ru.cyvezo.transport

import androidx.fragment.app.Fragment
import app.background.UiMarker
import app.ui.AltFragmentComponent
import app.ui.CardListFragmentInjector
import app.ui.CompleteOperationBottomSheetInjector
import app.ui.ConfirmDialogInjector
import app.ui.EmailEditFragmentInjector
import app.ui.FavoriteBottomSheetDialogFragmentInjector
import app.ui.FragmentComponent
import app.ui.LanguageBottomSheetInjector
import app.ui.MapFragmentComponent
import app.ui.MonthPickerComponent
import app.ui.PCardDetailsBottomSheetInjector
import app.ui.PayIssueComponent
import app.ui.ProfileListener
import app.ui.ReaderFragmentInjector
import app.ui.ViewStateListener
import app.ui.VirtualCardFirstBannerBottomSheetInjector
import app.ui.VirtualCardRestoreSheetInjector
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponent

/**
 * The component of one activity and of the fragments it hosts: Hilt_NewMainActivity returns it
 * from generatedComponent(), and Hilt's FragmentComponentManager hands the same object to every
 * fragment of that activity. The fragments' glue casts it to their injector interfaces; the
 * members they inject come from [appComponent]. View models are built by ViewModelComponentImpl.
 */
class ActivityComponent(val appComponent: AppComponent) : GeneratedComponent,
    FragmentComponentManager.FragmentComponentBuilderEntryPoint, FragmentComponentBuilder,
    dagger.hilt.android.components.FragmentComponent,
    DefaultViewModelFactories.ActivityEntryPoint, DefaultViewModelFactories.FragmentEntryPoint,
    FragmentComponent, AltFragmentComponent, MapFragmentComponent, ReaderFragmentInjector,
    PayIssueComponent, MonthPickerComponent, CardListFragmentInjector, EmailEditFragmentInjector,
    PCardDetailsBottomSheetInjector, VirtualCardFirstBannerBottomSheetInjector,
    VirtualCardRestoreSheetInjector, ConfirmDialogInjector, CompleteOperationBottomSheetInjector,
    FavoriteBottomSheetDialogFragmentInjector, LanguageBottomSheetInjector, ProfileListener,
    ViewStateListener, UiMarker {

    override fun fragmentComponentBuilder(): FragmentComponentBuilder = this

    override fun fragment(fragment: Fragment): FragmentComponentBuilder = this

    override fun build(): dagger.hilt.android.components.FragmentComponent = this

    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
            ViewModelComponentImpl.keySet, ViewModelComponentImpl.Builder(appComponent)
        )

    /** TransportCardChildFragment has no @Inject members. */
    override fun injectTransportCardChildFragment(fragment: Fragment) {}

    /** The language sheets have no @Inject members. */
    override fun injectLanguageBottomSheetFragment(fragment: Fragment) {}
}
