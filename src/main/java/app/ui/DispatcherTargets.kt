package app.ui

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

// Screens the merged click and callback dispatchers name under other names here.
typealias CodeEntryFragment = CodeEntryView
typealias LastNameView = ProfileFragment
typealias ServiceListFragment = screens.ServicesFragment
typealias CityMapView = screens.CityBottomSheetDialogFragment
typealias CardRepositoryHolder = RegionSelectFragment
typealias FirstBannerSheet = VirtualCardFirstBannerBottomSheet
/** The virtual-card settings page, over which the BLE developer settings open (openDevSettings). */
typealias OverlayPermissionFragment = screens.VirtualCardsSettingsFragment

/*
 * Targets of dispatcher branches from other versions of the app: no screen of this version is
 * one of them and nothing creates them, so they hold only the members those branches use.
 */
abstract class MainHostFragment : Fragment()

/*
 * What another version's main activity had over its screen, which InsetsCallback checks before it
 * brings the navigation back as the keyboard closes; this activity has none of them.
 */
val ru.cyvezo.transport.activity.NewMainActivity.overlayFragment: Fragment? get() = null
val ru.cyvezo.transport.activity.NewMainActivity.popupFragment: Fragment? get() = null
val ru.cyvezo.transport.activity.NewMainActivity.panelController: SlidingPanel? get() = null
val ru.cyvezo.transport.activity.NewMainActivity.sheetController: SlidingPanel? get() = null

interface SlidingPanel {
    fun isExpanded(): Boolean
    fun isOpened(): Boolean
}

interface Refreshable {
    fun refresh()
}

abstract class RestoreDialog : DialogFragment() {
    var cardNumber: String? = null
}

abstract class VirtualCardsListFragment : Fragment() {
    abstract suspend fun fetchDataFromServer()
}

abstract class BaseWebServiceParentFragment : Fragment() {
    abstract suspend fun fetchDataFromServer()
}

abstract class ConfirmDialog : InjectableFragment(0, 4, true)

abstract class SlideFragment : Fragment() {
    var sheet: BleVCardTicketInfoFragment? = null
    lateinit var root: View
    lateinit var mFragmentManager: FragmentManager
    var animDuration = 0
}

abstract class SubjectSelectionHost : DialogFragment() {
    var onSubjectSelected: ((String) -> Unit)? = null
}

abstract class CardNumberHost : Fragment() {
    var onCardNumberSelected: ((String) -> Unit)? = null
}

abstract class PaymethodDialogFragment : Fragment() {
    abstract val viewModelLazy: Lazy<androidx.lifecycle.ViewModel>
}

abstract class PaymethodDialog : DialogFragment() {
    var onPaymethodSelected: ((PaymethodItem, Int) -> Unit)? = null
}

abstract class RegionPickerDialog : DialogFragment() {
    var onRegionSelected: ((RegionItem) -> Unit)? = null
}

abstract class IntegerDialog : DialogFragment() {
    var onValueSelected: ((Int) -> Unit)? = null
}

/** The widget set-up's sector page under the name the callback dispatcher's kind 18 casts to. */
typealias CardSectorFragment = SectorListFragment

abstract class BleVCardTicketsListFragment : Fragment() {
    abstract fun onTicketUpdated()
}

abstract class InfoScreen : Fragment()

typealias ReaderFragment = screens.HomeFragment
typealias RegionPickerFragment = RegionSelectFragment

// The region screen under the names of the dispatcher's region-list branch.
val RegionSelectFragment.currentName get() = title
var RegionSelectFragment.selectedRegionId
    get() = selectedId
    set(value) { selectedId = value }
fun RegionSelectFragment.loadRegion(id: Int) { selectedId = id }

abstract class OperationPickerFragment : Fragment() {
    class State(var selected: ru.cyvezo.transport.api.models.card.CardOperationItem? = null, var min: Int = 0)
    var isOperationRunning = false
    abstract fun state(): State
}

typealias InjectableBottomSheet = InjectableFragment
typealias OwnerLambda<T> = FragmentActivityProvider<T>

/** The dialogs' buttons: the same owner, kind, argument and dialog as ActionClickListener. */
typealias DialogClickListener = ActionClickListener

/** A dialog's cancel button: closes the dialog. */
typealias DialogCancelListener = screens.DialogDismissAction

/** The region screen's map model selects a city by its id (the dispatcher's city-list branch). */
fun ru.cyvezo.transport.fragment.RegionMapViewModel.selectCity(id: Int) = selectMap(id)

/** The editor action of a code field, as the submit buttons send it. */
fun android.widget.TextView.performEditorAction(action: Int) = onEditorAction(action)

/** The restore sheet's card picker: no such activity in this version. */
abstract class DMSActivity : androidx.appcompat.app.AppCompatActivity()

/** The keyboard closed for a text field. */
object InputMethodModel {
    fun closeInput(view: View) {
        val imm = view.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/** The user's phone: the account holds none in this version. */
fun app.settings.FeatureFlags.getUserPhone(): String = ""

/** Who the month picker hands the chosen month (its index) to. */
fun interface MonthPickerListener {
    fun onMonthSelected(month: Int)
}

/** The details panel over the card pages: whether it handles back itself. */
abstract class DetailsPanelFragment : Fragment() {
    @JvmField
    var handlesBack = false
}

// Sheets of other versions that BackPressDismissCallback closes: nothing here creates them.
abstract class SecondarySheet : DialogFragment()
abstract class HelpSheet : DialogFragment()
abstract class NfcReader : DialogFragment()
abstract class BleSheet : DialogFragment()

/** A screen restoring its state (ArgRunnable kind 4). */
abstract class RestoreStateOwner : Fragment() {
    @JvmField
    var isRestoring = false
}

/** The dialogs the dispatchers close: the app's dialog. */
typealias AlertDialogBuilder = PromoDialog

// EditorActionHandler modes 5 to 7: the keyboard's Done on pages of other versions (a sign-up e-mail
// page, a last-name page, a virtual card's name sheet); nothing creates them or hands those modes.
abstract class EmailView : Fragment() {
    abstract fun getSignupViewModel(): SignupEmailModel
}

abstract class SignupEmailModel : androidx.lifecycle.ViewModel() {
    abstract val flagB: androidx.lifecycle.LiveData<Any?>
}

class EmailViewObserver(target: EmailView, kind: Int) : androidx.lifecycle.Observer<Any?> {
    override fun onChanged(value: Any?) {}
}

class SignupEmailAction(model: SignupEmailModel, mail: String) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {}
}

class VirtualCardAction(page: LastNameView) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {}
}
