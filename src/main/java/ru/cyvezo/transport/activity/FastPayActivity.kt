package ru.cyvezo.transport.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.api.ApiException
import app.di.PushBridge
import app.session.BleVCardTicket
import app.ui.BleVCardTicketInfoFragment
import app.ui.FastPayFragment
import app.ui.HistoryScreen
import app.ui.LimitScreen
import dagger.hilt.android.AndroidEntryPoint
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/**
 * The fast-pay activity: a compact screen that PushBridge opens when a terminal asks for
 * the virtual card, or at start when priority pay is on. It hosts the fast-pay page
 * (app.ui.FastPayFragment), which shows the card, its state and the NFC/BLE mode; pages opened
 * from it (card details, payment, history …) come over it as the overlay, and back closes the
 * overlay first, then the activity.
 *
 * While it is resumed PushBridge.setCurrentActivity makes it the current activity, so App.isFastPay
 * is true and the card-state changes go to its virtualCardViewModel.
 */
@AndroidEntryPoint
class FastPayActivity : Hilt_FastPayActivity() {

    val virtualCardViewModel: VirtualCardViewModel by viewModels()
    val serverConnectViewModel: ServerConnectViewModel by viewModels()

    /** The fast-pay page while it is shown (app.ui.FastPayFragment). */
    var fastPayFragment: Fragment? = null

    /** The page shown over the fast-pay page, and whether it is on screen. */
    @JvmField
    var overlayFragment: Fragment? = null

    /** The pages of the pay flow over the card page: the card's, the next step's, the pay-method page and the trips. */
    var primaryFragment: Fragment? = null
    var secondaryFragment: Fragment? = null
    var paymentFragment: LimitScreen? = null
    var historyFragment: HistoryScreen? = null
    @JvmField
    var overlayShown = false

    /** Set by a first back press that only warned; the next one leaves. */
    @JvmField
    var exitPressedOnce = false

    /** The progress overlay is shown (FlagResetRunnable type 0 clears it). */
    @JvmField var loading = false

    /** A payment is waiting for its answer (FlagResetRunnable other types clear it). */
    @JvmField var pending = false

    /** A payment or card operation runs; the card page does not reload meanwhile. */
    var isOperationRunning = false

    /** The first card sync of this screen is over. */
    var startupDone = false

    /** The address of the icon the toolbar shows, if any. */
    var iconUrl: String? = null

    /** The pay mode the page was switched to; MODE_NONE until one is chosen. */
    var fastPayMode = MODE_NONE

    /** The subtitle the toolbar shows under the title; null hides it. */
    var toolbarSubtitle: String? = null

    /** The settings entry of the toolbar is offered (hidden while a card is being chosen or restored). */
    var settingsItemVisible = true

    /** The BLE ticket sheet the fast-pay page opens (FastPayFragment.launchBleTicketFlow), while shown. */
    var ticketDialog: BleVCardTicketInfoFragment? = null

    /** The issue page a card issued from the fast-pay page goes on with (FastPayCardObserver kind 14). */
    var sheetFragment: Fragment? = null

    /** The card panel: the page container, hidden while the issue page is over it. */
    val cardPanel: View get() = findViewById(R.id.fast_pay_container)

    lateinit var toolbar: Toolbar
    lateinit var titleView: TextView
    lateinit var subtitleView: TextView
    lateinit var overlayView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushBridge.setCurrentActivity(this)
        setContentView(R.layout.activity_fast_pay)
        toolbar = findViewById(R.id.fast_pay_toolbar)
        titleView = findViewById(R.id.fast_pay_title)
        subtitleView = findViewById(R.id.fast_pay_subtitle)
        overlayView = findViewById(R.id.fast_pay_overlay)
        contentContainer = findViewById(R.id.fast_pay_container)
        loadView = findViewById(R.id.fast_pay_loading)
        loadViewBlue = findViewById(R.id.fast_pay_loading_blue)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        onBackPressedDispatcher.addCallback(this) { navigateBack() }
        showFastPayFragment(false)
    }

    override fun onResume() {
        super.onResume()
        PushBridge.setCurrentActivity(this)
    }

    override fun onPause() {
        super.onPause()
        exitPressedOnce = false
    }

    /** Shows the fast-pay page, made on first use, and closes the overlay. */
    fun showFastPayFragment(animated: Boolean) {
        val page = fastPayFragment ?: newFastPayPage()
        fastPayFragment = page
        closeOverlay()
        val transaction = supportFragmentManager.beginTransaction()
        if (animated) transaction.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
        transaction.replace(R.id.fast_pay_container, page, "fast_pay_fragment")
        transaction.commit()
        showTitle(getString(R.string.app_name), null, false)
        setNavigationVisible(false)
    }

    /** The fast-pay page (app.ui.FastPayFragment). */
    private fun newFastPayPage(): Fragment = FastPayFragment()

    /** Shows [fragment] over the fast-pay page. */
    fun showOverlay(fragment: Fragment, tag: String) {
        overlayFragment = fragment
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
            .replace(R.id.fast_pay_overlay, fragment, tag)
            .commit()
        setSheetVisible(true)
        setNavigationVisible(true)
    }

    /** Shows the first of the card's BLE [tickets] in the ticket sheet (none: nothing). */
    fun showBleTicketDialog(tickets: List<*>) {
        val ticket = tickets.firstOrNull() as? BleVCardTicket ?: return
        ticketDialog = BleVCardTicketInfoFragment(ticket, getSheetStyle()).also { it.show(supportFragmentManager, "BLETicketDialog") }
    }

    /** The issue page comes over the card panel: no title, no settings item. */
    fun setupCardPanel() {
        showTitle(getString(R.string.app_name), null, false)
        showHideSettingsItem(false)
    }

    /**
     * A step of the pay flow on the fast-pay page: [resetPayment] drops the running flow, [visible]
     * shows the page again ([off]: without a transition). [resetStep5] is the amount step, which this
     * screen doesn't have.
     */
    fun showPayStep(off: Boolean, visible: Boolean, resetPayment: Boolean, resetStep5: Boolean) {
        if (resetPayment) resetPayFlow()
        if (visible) showPayment(off)
    }

    /** The fast-pay page is set up (CardStateUpdater kind 18, two seconds after it shows). */
    fun onFragmentEvent() {
        startupDone = true
    }

    /** Removes the overlay page, if any. */
    fun closeOverlay() {
        val overlay = overlayFragment
        overlayFragment = null
        if (overlay != null && overlay.isAdded) {
            supportFragmentManager.beginTransaction().remove(overlay).commit()
        }
        setSheetVisible(false)
    }

    /** The overlay layer is shown or hidden (the pages of the pay flow hide it before the next step). */
    fun setSheetVisible(visible: Boolean) {
        overlayShown = visible
        overlayView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Back: an open overlay closes, else the activity. */
    fun navigateBack() {
        if (overlayShown && overlayFragment != null) {
            closeOverlay()
            setNavigationVisible(false)
        } else {
            close(true)
        }
    }

    /** Leaves the fast-pay screen; without [animated] no transition is played. */
    fun close(animated: Boolean) {
        finish()
        if (!animated) overridePendingTransition(0, 0)
    }

    /** The pay flow is over: the screen returns to the fast-pay page with the card's new state. */
    /**
     * A product ([id]) or the payment of the card shown was chosen on its balance page: the fast-pay
     * screen buys nothing itself, so its card page shows again.
     */
    fun showCardOperation(id: Int, product: Any?) {
        showPayment(false)
    }

    fun showPayment(silent: Boolean) {
        showFastPayFragment(!silent)
    }

    /** The amount page's name for the next step after the amount: the payment, as showPayment. */
    fun setMode(silent: Boolean) = showPayment(silent)

    fun finishFlow() {
        resetPayFlow()
        showFastPayFragment(true)
        virtualCardViewModel.refresh(true)
    }

    /** Drops the running pay flow: no operation, nothing pending, no progress, no overlay. */
    fun resetPayFlow() {
        isOperationRunning = false
        pending = false
        setProgressVisible(false)
        closeOverlay()
    }

    fun setProgressVisible(visible: Boolean) {
        loading = visible
        loadView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showProgress(visible: Boolean) {
        setProgressVisible(visible)
    }

    /** The style of the bottom sheets and dialogs this screen shows. */
    fun getSheetStyle(): Int = R.style.BaseDialogThemeSession

    fun showHideSettingsItem(visible: Boolean) {
        settingsItemVisible = visible
        invalidateOptionsMenu()
    }

    /** Takes a page of the pay flow off the screen, with [animation] when one is given. */
    fun detachFragment(fragment: Fragment?, animation: Int?) {
        if (fragment == null || !fragment.isAdded) return
        val transaction = supportFragmentManager.beginTransaction()
        if (animation != null) transaction.setCustomAnimations(0, animation)
        transaction.remove(fragment).commit()
    }

    /** The back arrow of the toolbar (shown over the overlay pages). */
    fun setNavigationVisible(visible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    fun showTitle(title: String, subtitle: String?, animated: Boolean) {
        titleView.text = title
        toolbarSubtitle = subtitle
        subtitleView.text = subtitle ?: ""
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateBack()
        return true
    }

    /**
     * A failed step of the pay flow: the flow is dropped and the reason is shown. [reason] is the
     * ErrorState's reason (an ApiException carries the server's code).
     */
    fun showError(reason: Any?) {
        resetPayFlow()
        val text = when (reason) {
            is ApiException -> getString(R.string.processing_error_info)
            is Exception -> reason.message ?: getString(R.string.unknown_error)
            is String -> reason
            else -> getString(R.string.unknown_error)
        }
        showMessage(0, text)
    }

    fun handleError(e: Exception) {
        if (!BaseActivity.isNetworkAvailable()) {
            showUnavailable()
            return
        }
        showError(e)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (App.currentActivity === this) App.isFastPay = false
    }

    companion object {
        const val MODE_NONE = 0
    }
}

/**
 * The BLE pay dialog the fast-pay page shows over itself (FastPayFragment.bleDialogFragment): it is
 * shown under the tag "BLEDialog"; PushBridge leaves the screen as it is while it is up.
 */
val Fragment.bleDialogFragment: DialogFragment?
    get() = if (isAdded) {
        (childFragmentManager.findFragmentByTag(BLE_DIALOG_TAG) ?: parentFragmentManager.findFragmentByTag(BLE_DIALOG_TAG)) as? DialogFragment
    } else {
        null
    }

internal const val BLE_DIALOG_TAG = "BLEDialog"
