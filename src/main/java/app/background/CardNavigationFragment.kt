/*
 * Hosts the card screen's child pages and decides which page shows next, above all on a back press
 * and on a scanned NFC tag. The constructor arguments choose the first page in onCreateView. Each
 * show or open method only launches a coroutine or action object in lifecycleScope, and that
 * object does the page change. The nullable page fields are what handleBackPress and
 * onNfcTagDetected test with isVisible to choose a route, while the activity-scoped
 * SharedCardInfoViewModel carries the card, its source, the chosen operation and the payment mode
 * between pages. The Hilt fragment wiring is written out by hand here: a context wrapper built
 * once, a component manager built lazily, and an injection flag set on attach.
 */
package app.background

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import ru.cyvezo.transport.R
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.api.ApiException
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.Preconditions
import java.text.SimpleDateFormat
import java.util.Calendar
import models.CardInfo
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.TransportCardFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import screens.AttachByNumberCoroutine
import screens.AttachByTagCoroutine
import screens.AttachCardFragment
import app.ui.CardNumberFragment
import app.ui.FragmentRunnable
import screens.HistoryFragment
import app.ui.InfoFragment
import screens.LimitFragment
import screens.NfcCardFragment
import screens.OptionsFragment
import app.ui.PayFragment
import app.ui.ResultObserver
import app.ui.ScrollRunnable
import screens.SecondaryDialogFragment
import screens.SettingsFragment
import app.ui.TimerFragment
import screens.TopUpFragment
import screens.TransferFragment
import app.ui.TransportHostFragment
import app.ui.VirtualCardFragment2
import app.ui.getViewModel
import screens.WebFragment
import kotlinx.coroutines.launch
import app.settings.SecureSettings

/**
 * The arguments are read only in onCreateView. With launchedFromNfc set, showCardNumber,
 * cardNumberArg, isAutoSubmit and pendingMessage go to openCard. Otherwise a non-null
 * cardOperationData seeds the shared state. Failing both, nfcTag goes to the NFC page when NFC
 * mode is on.
 */
class CardNavigationFragment(
    val nfcTag: Tag? = null,
    val cardOperationData: CardInfo? = null,
    val launchedFromNfc: Boolean = false,
    val showCardNumber: Boolean = false,
    val cardNumberArg: String? = null,
    val isAutoSubmit: Boolean = false,
    val pendingMessage: String? = null,
) : Fragment(), GeneratedComponentManager<Any> {

    /**
     * stepStart and stepEnd are getters over these two values. They are the tab indexes that
     * navigateMainTab hands to openTab, which passes them on to the activity's navigateTo.
     */
    val firstStep = 1
    val secondStep = 2
    val stepStart get() = firstStep
    val stepEnd get() = secondStep

    private val transportViewModel: TransportCardFragmentViewModel by viewModels()
    /**
     * The view model is activity-scoped, so pages hosted elsewhere in the same activity see the
     * same card state. onCreateView resets it each time this fragment's view is built.
     */
    private val sharedViewModel: SharedCardInfoViewModel by activityViewModels()
    private val favoriteCardsViewModel: FavoriteCardsViewModel by activityViewModels()

    /**
     * These references stay null until their page has been shown. Every check reads them as
     * ?.isVisible == true, so a null page counts as not visible rather than failing.
     */
    var nfcCardFragment: NfcCardFragment? = null
    var transferFragment: TransferFragment? = null
    var cardNumberFragment: CardNumberFragment? = null
    var infoFragment: InfoFragment? = null
    var topUpFragment: TopUpFragment? = null
    var tariffFragment: TransportHostFragment? = null
    var optionsFragment: OptionsFragment? = null
    var historyFragment: HistoryFragment? = null
    var settingsFragment: SettingsFragment? = null
    var favoritesFragment: TimerFragment? = null

    // What back closes first (BackPressDismissCallback kind 23): a sheet over the pages, the details panel.
    @JvmField
    var childSheet: Fragment? = null
    @JvmField
    var childSheetShown = false
    @JvmField
    var detailsPanel: app.ui.DetailsPanelFragment? = null
    var secondaryDialog: SecondaryDialogFragment? = null
    var pinEntryFragment: PayFragment? = null
    var sheetFragment: SheetFragment? = null
    var limitFragment: LimitFragment? = null
    var attachCardFragment: AttachCardFragment? = null
    var webFragment: WebFragment? = null
    var componentContext: ContextWrapper? = null
    var injected = false
    val componentLock = Any()
    /**
     * The volatile field and the lock in generatedComponent make sure exactly one manager is
     * built, even when two threads ask for it at the same moment.
     */
    @Volatile
    var componentManager: FragmentComponentManager? = null
    /**
     * This is set in onCreateView. onViewCreated pads it, so that order must hold, or reading it
     * throws the lateinit error.
     */
    lateinit var loadView: View
    var progressView: View? = null
    /**
     * While this is true, back does nothing on the attach page, and from the transfer page with an
     * NFC-sourced card it does not leave for the NFC page. resetCardState clears it.
     */
    var isOperationRunning = false
    var paymentFragment: VirtualCardFragment2? = null
    var contextInjected = false
    /**
     * The first back press on the web page, when the page has no history left, sets this flag. A
     * second press while it is set leaves the page. onPause and resetCardState clear it, so a
     * stale prompt never counts as the first press.
     */
    var exitPending = false

    /**
     * Before attach, this returns null unless contextInjected is set. Otherwise it builds the
     * wrapper on demand and returns it instead of the host context.
     */
    override fun getContext(): Context? {
        if (super.getContext() == null && !contextInjected) return null
        initComponent()
        return componentContext
    }

    /**
     * Hilt's fragment factory wraps the default one, so the by viewModels() delegate above can
     * build Hilt-injected view models.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() {
        return DefaultViewModelFactories.getFragmentFactory(
            this,
            super.defaultViewModelProviderFactory
        )
    }

    override fun generatedComponent(): Any {
        // Double-checked locking: the outer check skips the lock once the manager exists, and the
        // inner check stops a second manager being built by a thread that waited on the lock.
        if (componentManager == null) {
            synchronized(componentLock) {
                if (componentManager == null) {
                    componentManager = FragmentComponentManager(this)
                }
            }
        }
        return componentManager!!.generatedComponent()
    }

    /**
     * Views inflated with this inflater get the component's wrapped context, not the bare host
     * context.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val base = super.onGetLayoutInflater(savedInstanceState)
        val wrapper = FragmentComponentManager.createContextWrapper(base, this)
        return base.cloneInContext(wrapper)
    }

    fun getSharedCardInfoViewModel(): SharedCardInfoViewModel = sharedViewModel

    /**
     * The property's default getter would be named getSharedCardInfoViewModel on the JVM and clash
     * with the function above. The explicit JVM name avoids that clash.
     */
    @get:JvmName("sharedCardInfoModel")
    val sharedCardInfoViewModel get() = sharedViewModel

    // The names the activity uses for the pages and states above.
    val cardNfcFragment get() = nfcCardFragment
    val cardPanel: VirtualCardFragment2? get() = paymentFragment
    fun isRootPage() = isCardScreenVisible()
    fun isCardNumberInputShown() = isCardNumberScreenVisible()
    fun handleBack() = handleBackPress()

    /** The virtual-card issue is a screen of its own (NewMainActivity.showVirtualCardIssue), not a panel of this one. */
    fun isIssuePanelShown() = false

    /** Set by the virtual-card panel when it asked for the Bluetooth permissions (request type 8). */
    var notificationPermissionRequested = false

    fun isNotificationPermissionRequested() = notificationPermissionRequested

    /** The sheet of the virtual card's BLE ticket the panel opened (TransportCardChildFragment.loadBleTickets). */
    var ticketsDialog: app.ui.BleVCardTicketInfoFragment? = null

    /**
     * Only the first ticket is shown. An empty list, or a first item of another type, returns
     * without showing anything. requireView() means this may only be called while the view exists.
     */
    fun showTicketsDialog(tickets: List<*>) {
        val ticket = tickets.firstOrNull() as? app.session.BleVCardTicket ?: return
        ticketsDialog = app.ui.BleVCardTicketInfoFragment(ticket, requireView().height).also { it.show(childFragmentManager, "BleVCardTicketInfoFragment") }
    }

    /** The virtual-card panel over this page: the page keeps no card info of its own to hide. */
    fun hideCardInfo() {}

    /**
     * Both onAttach overloads run on a normal attach: the Context one calls the Activity one when
     * the host is an activity. The injected flag makes the component cast run only once.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        initComponent()

        if (!injected) {
            injected = true
            // injection entry point; there is nothing to inject
            generatedComponent() as UiMarker
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val ctx = componentContext

        // A fragment re-attached to a different activity fails here with an IllegalStateException
        // instead of keeping a wrapper over the old activity.
        Preconditions.checkState(
            ctx == null || FragmentComponentManager.findActivity(ctx) === activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )

        initComponent()

        if (!injected) {
            injected = true
            generatedComponent() as UiMarker
        }
    }

    /**
     * The steps run in order: reset the shared state, inflate the layout, pick the first page,
     * observe errors, enable the options menu, then tell the activity the card screen is shown.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        getSharedCardInfoViewModel().reset()
        val root = inflater.inflate(R.layout.fragment_card_navigation, container, false)
        loadView = root.findViewById(R.id.topShadow)
        progressView = root.findViewById(R.id.bottomShadow)
        root.findViewById<View>(R.id.mainContainer)

        if (launchedFromNfc) {
            val title = pendingMessage
            // Here showCardNumber becomes popBackstack and isAutoSubmit becomes isVirtual.
            openCard(
                showMain = false,
                popBackstack = showCardNumber,
                cardNumber = cardNumberArg,
                isVirtual = isAutoSubmit,
                title = title
            )
        } else {
            val tag = cardOperationData
            // Each field is copied into the freshly reset shared state before loadCardData runs,
            // so the loading coroutine reads this card and not a previous one.
            if (tag != null) {
                val shared = getSharedCardInfoViewModel()
                shared.reset()
                shared.card = tag.card
                shared.cardTitle = tag.title
                shared.cardBalance = tag.balance
                shared.cardSource = tag.source
                shared.operation = tag.operation
                shared.createdOperation = tag.createdOperation
                loadCardData()
            } else if (FeatureFlags.isNfcMode()) {
                showNfcOperation(false, nfcTag)
            } else {
                showSimpleCard(false)
            }
        }

        // The observer is tied to the view's lifecycle, so it stops when the view is destroyed
        // even if the fragment itself lives on.
        getSharedCardInfoViewModel().errors.observe(
            this.viewLifecycleOwner,
            ResultObserver(this, 5)
        )
        setHasOptionsMenu(true)

        // This cast throws if the fragment is hosted by any activity other than NewMainActivity.
        val mainActivity = requireActivity() as NewMainActivity
        mainActivity.onCardScreenShown()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only on API 35 and up, the top view gets bottom padding equal to the system-bar inset.
        // For example, a 48 px navigation bar gives 48 px of padding. A missing current activity,
        // which throws on the !!, or missing insets both give 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val target = loadView
            val bottom = try {
                val activity = App.currentActivity!!
                val decorView = activity.window.decorView
                ViewCompat.getRootWindowInsets(decorView)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars())
                    ?.bottom ?: 0
            } catch (e: Exception) {
                0
            }
            target.setPadding(0, 0, 0, bottom)
        }
    }

    /**
     * The wrapper is built only once. contextInjected records Hilt's get-context flag so that
     * getContext can still return the wrapper after the host context is gone.
     */
    fun initComponent() {
        if (componentContext == null) {
            val parent = super.getContext()
            componentContext = FragmentComponentManager.createContextWrapper(parent, this)
            contextInjected = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * If the user leaves while a press-back-again prompt is up on the web or attach page, the
     * pending press and its message are dropped. Exceptions are swallowed, since requireActivity
     * throws when the fragment is detached.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (webFragment?.isVisible == true) {
                exitPending = false
                (requireActivity() as NewMainActivity).hideMessage()
            }
            if (attachCardFragment?.isVisible == true) {
                attachCardFragment?.backPressedOnce = false
                (requireActivity() as NewMainActivity).hideMessage()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Home acts as back, but the value returned is super's result, not whether the back press was
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {
            handleBackPress()
        }

        return result
    }

    fun isDialogVisible(): Boolean {
        return paymentFragment?.isVisible == true || secondaryDialog?.isVisible == true
    }

    fun isCardNumberScreenVisible(): Boolean {
        return cardNumberFragment?.isVisible == true
    }

    fun setMainToolbarVisible(visible: Boolean) {
        (activity as NewMainActivity).setToolbarVisible(visible)
    }

    fun showMessage(message: String) {
        (activity as BaseActivity).showMessage(0, message)
    }

    fun setBottomPadding(padding: Int) {
        cardNumberFragment?.let { fragment ->
            try {
                val binding = fragment.root
                binding.setPadding(0, 0, 0, padding)
            } catch (e: Exception) {
            }
        }
    }

    fun isCardScreenVisible(): Boolean {
        // The lambda is invoked at once. In NFC mode the root page is the NFC page; otherwise it
        // is the card-number page.
        return {
            if (FeatureFlags.isNfcMode()) {
                nfcCardFragment?.isVisible == true
            } else {
                cardNumberFragment?.isVisible == true
            }
        }()
    }

    fun isWebVisible(): Boolean {
        return webFragment?.isVisible == true
    }

    /**
     * Any open dialog, message or bottom sheet is closed first, and a failure there does not stop
     * the tag being routed. The tag then goes to the first visible page in this order: the NFC
     * page, the attach page, then the transfer or card-number page. With none of them visible, the
     * tag is ignored.
     */
    fun onNfcTagDetected(tag: Tag?) {
        try {
            (requireActivity() as NewMainActivity).closeDialogs()
            (requireActivity() as NewMainActivity).hideMessage()
            val mainActivity = requireActivity() as NewMainActivity
            mainActivity.bottomSheet?.dismiss()
        } catch (e: Exception) {
        }

        if (nfcCardFragment?.isVisible == true) {
            nfcCardFragment!!.onTagDetected(tag)
        } else if (attachCardFragment?.isVisible == true) {
            val fragment = attachCardFragment!!
            // A tag-only attach binds by the tag alone. Otherwise the shared model is reset and
            // the tag is sent with the typed card number. Both coroutines run in the attach view
            // model's scope, not this fragment's.
            if (fragment.getViewModel().tagOnly) {
                val vm = fragment.getViewModel()
                vm.viewModelScope.launch(block = AttachByTagCoroutine(vm, tag))
            } else {
                fragment.getSharedViewModel().reset()
                val vm = fragment.getViewModel()
                val cardNumber = fragment.cardNumber
                vm.viewModelScope.launch(
                    block = AttachByNumberCoroutine(vm, tag, cardNumber)
                )
            }
        } else if (transferFragment?.isVisible == true || cardNumberFragment?.isVisible == true) {
            // Outside NFC mode, a tag seen on these pages changes nothing.
            if (FeatureFlags.isNfcMode()) {
                showNfcOperation(false, tag)
            }
        }
    }

    /**
     * The keyboard is hidden first. The checks below then run in order, the first visible page
     * wins, and most branches return at once. The card-number page can fall through to later
     * checks, and so can the sheet page when payment selection applies.
     */
    fun handleBackPress() {
        try {
            val manager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocus = requireActivity().currentFocus
            manager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        } catch (e: Exception) {
        }

        // A payment already started brings the card page back with a reload. Otherwise the panel
        // reference is dropped and the activity closes it.
        if (paymentFragment?.isVisible == true) {
            val started = paymentFragment?.getViewModel()?.paymentStarted?.value == true
            if (started) {
                openCard(reload = true)
                return
            }
            paymentFragment = null
            (activity as NewMainActivity).onPaymentClosed()
            return
        }

        if (secondaryDialog?.isVisible == true && paymentFragment?.isHidden == true) {
            openCard(returnFromDialog = true)
            return
        }

        // Back first ends any editing or card selection by showing the card-number page again. If
        // neither is running and NFC return is off, the later checks run.
        if (cardNumberFragment?.isVisible == true) {
            val fragment = cardNumberFragment
            val busy = fragment != null &&
                (fragment.getInputViewModel().isEditing.value == true ||
                    fragment.getCardsViewModel().isSelecting.value == true)
            if (busy) {
                showSimpleCard(false)
                return
            }
            if (FeatureFlags.isNfcReturnEnabled()) {
                showNfcOperation(true, null)
                return
            }
        }

        // The card's source picks where back goes: a saved card reopens its card page, an NFC card
        // goes to the NFC page unless an operation is running, and any other source goes to the
        // card-number page. This branch always returns.
        if (transferFragment?.isVisible == true) {
            val source = getSharedCardInfoViewModel().cardSource
            if (source == getSharedCardInfoViewModel().sourceSaved) {
                openCard()
            } else if (source == getSharedCardInfoViewModel().sourceNfc) {
                if (!isOperationRunning) {
                    showNfcOperation(false, null)
                }
            } else {
                showSimpleCard(false)
            }
            return
        }

        if (topUpFragment?.isVisible == true) {
            showBalance(true)
            return
        }

        if (optionsFragment?.isVisible == true) {
            // Operation type 0 goes back to the balance page; any other type, or a null operation,
            // goes to the tickets page.
            if (getSharedCardInfoViewModel().operation?.type == 0) {
                showBalance(true)
            } else {
                showTickets(true)
            }
            return
        }

        if (sheetFragment?.isVisible == true) {
            if (FeatureFlags.isPaymentSelectionEnabled() &&
                (FeatureFlags.isTopUpEnabled() || FeatureFlags.isOneTimePurchaseEnabled()) &&
                getSharedCardInfoViewModel().paymentMode != 0
            ) {
                // no return here: the checks below still run
                checkAndOpen(true)
            } else {
                // A product with a range goes back to amount entry. For example, min 100 and max
                // 500 shows amount selection, while min = max = 100 goes to balance or tickets. A
                // null operation has both sides null, so it counts as fixed.
                if (getSharedCardInfoViewModel().operation?.type == 0) {
                    if (getSharedCardInfoViewModel().operation?.min != getSharedCardInfoViewModel().operation?.max) {
                        showAmountSelection(true)
                    } else {
                        showBalance(true)
                    }
                } else {
                    if (getSharedCardInfoViewModel().operation?.min != getSharedCardInfoViewModel().operation?.max) {
                        showAmountSelection(true)
                    } else {
                        showTickets(true)
                    }
                }
                return
            }
        }

        // The same type and range rule as for the sheet page.
        if (limitFragment?.isVisible == true) {
            if (getSharedCardInfoViewModel().operation?.type == 0) {
                if (getSharedCardInfoViewModel().operation?.min != getSharedCardInfoViewModel().operation?.max) {
                    showAmountSelection(true)
                } else {
                    showBalance(true)
                }
            } else {
                if (getSharedCardInfoViewModel().operation?.min != getSharedCardInfoViewModel().operation?.max) {
                    showAmountSelection(true)
                } else {
                    showTickets(true)
                }
            }
            return
        }

        if (tariffFragment?.isVisible != true &&
            pinEntryFragment?.isVisible != true &&
            favoritesFragment?.isVisible != true
        ) {
            if (historyFragment?.isVisible != true && settingsFragment?.isVisible != true) {
                if (infoFragment?.isVisible == true) {
                    if (transferFragment?.isHidden == true) {
                        showBalance(true)
                    } else {
                        showCardInfo(true)
                    }
                    return
                }

                if (attachCardFragment?.isVisible == true) {
                    // Cancelling takes two presses. The first sets backPressedOnce, shows a prompt
                    // and posts a runnable 3000 ms later. A second press while the flag is set
                    // cancels the timer, hides the prompt and tells the activity the attach was
                    // cancelled.
                    if (!isOperationRunning) {
                        val fragment = attachCardFragment
                        if (fragment != null) {
                            try {
                                if (fragment.backPressedOnce) {
                                    fragment.backPressedOnce = false
                                    (fragment.requireActivity() as BaseActivity).hideMessage()
                                    try {
                                        fragment.timer?.cancel()
                                    } catch (e: Exception) {
                                    }
                                    (fragment.activity as NewMainActivity).onAttachCancelled()
                                } else {
                                    fragment.backPressedOnce = true
                                    val mainActivity = fragment.activity as NewMainActivity
                                    val string = fragment.getString(R.string.press_back_again_to_cancel)
                                    mainActivity.showMessage(0, string)
                                    Handler(Looper.getMainLooper())
                                        .postDelayed(FragmentRunnable(fragment, 7), 3000L)
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                    return
                }

                if (webFragment?.isVisible == true) {
                    // The web view's own history is used up before the page can be left.
                    if (webFragment?.webView?.canGoBack() == true) {
                        try {
                            webFragment?.webView?.goBack()
                        } catch (e: Exception) {
                        }
                    } else {
                        if (exitPending) {
                            exitPending = false
                            (requireActivity() as BaseActivity).hideMessage()
                            // On the second press, where back goes depends on the card: a saved
                            // card reloads its card page, and otherwise the NFC page or the
                            // card-number page opens, as the mode decides.
                            if (getSharedCardInfoViewModel().cardSource == getSharedCardInfoViewModel().sourceSaved) {
                                openCard(reload = true)
                            } else if (FeatureFlags.isNfcMode()) {
                                showNfcOperation(false, null)
                            } else {
                                showSimpleCard(false)
                            }
                            return
                        }
                        exitPending = true
                        val string = getString(R.string.press_back_again_to_leave)
                        (activity as BaseActivity).showMessage(0, string)
                        Handler(Looper.getMainLooper()).postDelayed(ScrollRunnable(this, 18), 3000L)
                    }
                }
                // This return is reached even when no info, attach or web page is visible, so in
                // that case back does nothing.
                return
            }
            // Reached when the history or settings page is visible.
            showBalance(false)
            return
        }

        // Reached when the tariff, PIN or favorites page is visible. Favorites is closed if it
        // exists, and the root page for the mode is shown.
        favoritesFragment?.close()
        if (FeatureFlags.isNfcMode()) {
            showNfcOperation(false, null)
        } else {
            showSimpleCard(false)
        }
    }

    /**
     * directPurchase is cleared first, so it stays true only when the no-choice branch below sets
     * it.
     */
    fun checkAndOpen(silent: Boolean) {
        getSharedCardInfoViewModel().directPurchase = false

        if (FeatureFlags.isPaymentSelectionEnabled()) {
            val paymentMode: Int? = getSharedCardInfoViewModel().paymentMode

            // A null or non-zero payment mode asks for a payment choice. If neither top-up nor
            // one-time purchase is enabled, there is nothing to choose, so the purchase goes
            // straight on as direct. Mode 0, or payment selection turned off, goes to the purchase
            // page.
            if (paymentMode == null || paymentMode != 0) {
                if (!FeatureFlags.isTopUpEnabled() && !FeatureFlags.isOneTimePurchaseEnabled()) {
                    getSharedCardInfoViewModel().directPurchase = true
                    refreshCardInfo()
                    return
                }
                // Inside launch, this is the coroutine scope, which is passed along with the
                // fragment.
                lifecycleScope.launch { ShowPaymentSelectAction(this, this@CardNavigationFragment, silent).run() }
                return
            }
        }

        refreshCardInfo()
    }

    fun handleRequestError(e: Exception) {
        // Loading stops before any message is shown. With no usable network, every error shows the
        // no-internet message instead of its own. A failure during the check is logged and also
        // counts as offline.
        stopLoading()
        val isInternetAvailable = run {
            try {
                val cm = App.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val network = cm.activeNetwork
                val capabilities = cm.getNetworkCapabilities(network)
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } catch (e: Exception) {
                AppLogger.log(
                    DeviceUtils, "INTERNET CHECK", "EXCEPTION"
                )
                false
            }
        }

        if (!isInternetAvailable) {
            showMessage(getString(R.string.no_internet_connection))
            return
        }

        if (e is ApiException) {
            val code = e.code
            // A code from 100 to 199 means locked for (code − 100) minutes from now. For example,
            // code 130 shows the current time plus 30 minutes, formatted as day.month.year
            // hour:minute. Code 200 falls to the when below and gets the generic message.
            if (code >= 100 && code < 200) {
                (getActivity() as BaseActivity).showMessage(
                    0,
                    String.format(
                        getString(R.string.error_locked_until),
                        SimpleDateFormat("dd.MM.yyyy HH:mm")
                            .format(
                                Calendar.getInstance()
                                    .apply { add(Calendar.MINUTE, code - 100) }
                                    .time
                            )
                    )
                )
            } else {
                when (code) {
                    2 -> {
                        (getActivity() as BaseActivity).onAccessError()
                    }

                    4, 5 -> {
                        // Codes 4 and 5 log the user out and open the main screen.
                        SecureSettings.setLoggedIn(false)
                        openMainScreen()
                    }

                    3 -> {
                        showMessage(getString(R.string.error_code_3))
                    }

                    7 -> {
                        showMessage(getString(R.string.error_code_7))
                    }

                    8 -> {
                        // Code 8 clears both stored tokens as well as showing its message.
                        showMessage(getString(R.string.error_session_expired))
                        DeviceUtils.accessToken = null
                        DeviceUtils.refreshToken = null
                    }

                    -2 -> {
                        showMessage(getString(R.string.no_internet_connection))
                    }

                    -23 -> {
                        showMessage(getString(R.string.error_code_minus_23))
                    }

                    500 -> {
                        showMessage(getString(R.string.error_server_500))
                    }

                    503 -> {
                        showMessage(getString(R.string.error_server_503))
                    }

                    else -> {
                        showMessage(getString(R.string.error_generic))
                    }
                }
            }
        } else {
            showMessage(getString(R.string.error_generic))
        }
    }

    fun openMainScreen() {
        (activity as NewMainActivity).openMainScreen()
    }

    /**
     * Each show method below only launches its coroutine in lifecycleScope. The page changes
     * inside that coroutine, and the launch is cancelled if the fragment is destroyed first.
     */
    fun showAmountSelection(fromBack: Boolean) {
        lifecycleScope.launch(block = AmountSelectionCoroutine(this, fromBack))
    }

    fun showBalance(fromBack: Boolean) {
        lifecycleScope.launch { BalanceCoroutine(this@CardNavigationFragment, fromBack).run() }
    }

    /** The card's check result is in the shared state: its balance page opens. */
    fun showCardDetails(fromBack: Boolean) = showBalance(fromBack)

    /**
     * The balance page's product [id] is the operation to buy, for its sector: a product with a range
     * of amounts asks for the amount first, a fixed price goes on to the payment.
     */
    fun showCardOperation(id: Int) {
        // The operation is looked up across all card results, and its result's sector becomes the
        // current card. The amount starts at the operation's minimum, or 0. For example, min 50
        // and max 1000 opens amount selection at 50, while min = max = 300 goes on to payment. An
        // unknown id leaves the operation null and goes to checkAndOpen.
        val shared = getSharedCardInfoViewModel()
        val result = shared.cardInfo.values.firstOrNull { result -> result?.operations?.any { it.id == id } == true }
        shared.operation = result?.operations?.find { it.id == id }
        shared.currentCard = result?.state?.sector
        shared.amount = shared.operation?.min ?: 0
        if (shared.operation != null && shared.operation?.min != shared.operation?.max) showAmountSelection(false) else checkAndOpen(false)
    }

    /** The payment page of the operation just created: the acquirer's page at [url]. */
    fun showPaymentPage(url: String) {
        // Switching to tab stepEnd (2) first removes the pages stacked in the content frame. Then
        // the web page replaces the container's content under the tag web_fragment.
        navigateMainTab(this, stepEnd)
        webFragment = WebFragment(url)
        childFragmentManager.beginTransaction().replace(R.id.fragment_container, webFragment!!, "web_fragment").commit()
        setMainToolbarVisible(true)
        NewMainActivity.showToolbarTitle(8, getString(R.string.payment_title), null, activity as NewMainActivity, false)
    }

    /** The trips made with the card shown. */
    fun showTrips() {
        ShowTripsListAction(this).run()
    }

    fun showPayment(silent: Boolean) = checkAndOpen(silent)

    /**
     * isAutoSubmit here is this call's argument, which shadows the constructor property of the
     * same name.
     */
    fun showNfcOperation(isAutoSubmit: Boolean, tag: Tag?) {
        lifecycleScope.launch { CardNfcCoroutine(this@CardNavigationFragment, tag, isAutoSubmit).run() }
    }

    fun showSimpleCard(showProgress: Boolean) {
        lifecycleScope.launch { CardNumberCoroutine(this@CardNavigationFragment, showProgress).run() }
    }

    fun showTickets(fromBack: Boolean) {
        lifecycleScope.launch(block = TicketsCoroutine(this, fromBack))
    }

    fun showCardInfo(fromBack: Boolean) {
        lifecycleScope.launch(block = CardInfoCoroutine(this, fromBack))
    }

    fun loadCardData() {
        lifecycleScope.launch(block = CardDataCoroutine(this))
    }

    fun refreshCardInfo() {
        lifecycleScope.launch { ShowPurchaseFragmentAction(this, this@CardNavigationFragment).run() }
    }

    fun stopLoading() {
        lifecycleScope.launch(block = StopLoadingCoroutine(this))
    }

    /**
     * Every argument has a default. The action receives them in a different order:
     * returnFromDialog comes first and reload last, so keep that order when changing the call.
     */
    fun openCard(
        showMain: Boolean = false,
        popBackstack: Boolean = false,
        reload: Boolean = false,
        cardNumber: String? = null,
        isVirtual: Boolean = false,
        title: String? = null,
        returnFromDialog: Boolean = false,
    ) {
        lifecycleScope.launch {
            ShowVirtualCardAction(
                this@CardNavigationFragment, returnFromDialog, showMain, popBackstack, cardNumber, isVirtual, title, reload
            ).run()
        }
    }

    companion object {
        private const val deeplink = "transportcard"

        @JvmStatic
        fun openTab(fragment: CardNavigationFragment, index: Int) {
            (fragment.activity as NewMainActivity).navigateTo(index, null, true)
        }

        /**
         * The card pages' name for openTab ([step] is the fragment's stepStart or stepEnd): the pages
         * stacked over the card page (purchase, pay method, trips) go before the next one shows.
         */
        @JvmStatic
        fun navigateMainTab(fragment: CardNavigationFragment, step: Int) {
            // Only child pages in the content frame are removed, all in one transaction. When
            // there are none, nothing is committed before the tab switch.
            val stacked = fragment.childFragmentManager.fragments.filter { it.id == R.id.content_frame }
            if (stacked.isNotEmpty()) {
                val transaction = fragment.childFragmentManager.beginTransaction()
                stacked.forEach { transaction.remove(it) }
                transaction.commit()
            }
            openTab(fragment, step)
        }

        /**
         * The card screen's own state (an operation running, a pending second back press) starts
         * over; with [keepLoading] the loading shown stays.
         */
        @JvmStatic
        @JvmOverloads
        fun resetCardState(fragment: CardNavigationFragment, keepLoading: Boolean = false) {
            // Both flags are cleared on every call. Loading is stopped unless keepLoading is set.
            fragment.isOperationRunning = false
            fragment.exitPending = false
            if (!keepLoading) fragment.stopLoading()
        }

        @JvmStatic
        fun reloadCard(fragment: CardNavigationFragment) {
            // The reload runs in the fragment's lifecycleScope, so it is cancelled if the fragment
            // is destroyed.
            fragment.lifecycleScope.launch(block = ReloadCoroutine(fragment, false))
        }
    }
}
