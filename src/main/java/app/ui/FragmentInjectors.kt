package app.ui

import androidx.fragment.app.Fragment

/*
 * The component interfaces the Hilt glue of the fragments casts generatedComponent() to. The
 * component behind them is ru.cyvezo.transport.ActivityComponent. Most screens have no @Inject
 * members, so their interface is only checked by the cast.
 */

/** TransportCardChildFragment's component (through HiltBaseFragment). */
interface FragmentComponent {
    fun injectTransportCardChildFragment(fragment: Fragment)
}

/** HiltInjectedFragmentAlt's component. */
interface AltFragmentComponent

/** BaseInjectFragment's component (MapFragment). */
interface MapFragmentComponent

/** BaseComponentFragment's component (ReaderFragment). */
interface ReaderFragmentInjector

interface PayIssueComponent

interface MonthPickerComponent

interface CardListFragmentInjector

interface EmailEditFragmentInjector

interface PCardDetailsBottomSheetInjector

interface VirtualCardFirstBannerBottomSheetInjector

interface VirtualCardRestoreSheetInjector

interface ConfirmDialogInjector

interface CompleteOperationBottomSheetInjector

interface FavoriteBottomSheetDialogFragmentInjector

/** The language sheets' component. */
interface LanguageBottomSheetInjector {
    fun injectLanguageBottomSheetFragment(fragment: Fragment)
}
