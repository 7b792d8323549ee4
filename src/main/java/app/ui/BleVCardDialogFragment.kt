/*
 * Runs a bottom-sheet dialog that scans for nearby Bluetooth LE devices, lists them grouped by
 * vehicle, connects to a chosen one and shows the resulting ticket. onCreateView binds the views,
 * builds a CardSession over the view model's card helper and the injected APDU worker, registers
 * Bluetooth and location broadcast receivers and installs the session callbacks. The show methods
 * switch between four panes: device selection, NFC-style progress, confirmation and ticket
 * details. Hilt injection in onAttach must come before onCreateView, because the session needs the
 * worker. Scan state lives in isScanning, scanResults, devices and two main-looper handlers, and
 * onDismiss stops the scan, disconnects and clears those handlers.
 */
package app.ui

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.ComponentDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import app.adapters.ItemAdapter
import app.session.BleDeviceInfo
import app.session.BleDeviceInfoLight
import app.session.BleVCardTicket
import app.session.CardSession
import app.settings.AppLogger
import app.settings.AutoFitTextTask
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.settings.ShapeDrawables
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions
import kotlin.math.roundToInt
import ru.cyvezo.transport.ActivityComponent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.apduWorkerProvider
import ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel
import ru.cyvezo.transport.fragment.BleVCardDialogFragmentBluetoothReceiver
import ru.cyvezo.transport.fragment.BleVCardDialogFragmentLocationReceiver
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorker
import ru.cyvezo.transport.virtualcard.ble.DevSettings

/**
 * cardNumber is shown, masked, in the ticket details pane. themeResId and false are passed
 * straight to BottomSheetFragment.
 */
class BleVCardDialogFragment(
    val cardNumber: String, themeResId: Int
) : BottomSheetFragment(themeResId, false) {

    /**
     * Created once by ensureContextWrapper and then returned by every later getContext call.
     */
    private var contextWrapper: ContextWrapper? = null
    /**
     * Set from the Hilt context-fix flag. It lets getContext return the wrapper even after the
     * fragment's own context is gone.
     */
    private var isContextReady: Boolean = false
    /**
     * Assigned only once, in injectFragmentComponent. onCreateView and showTicketDetails read it
     * to build a CardSession, so injection must run first.
     */
    private lateinit var apduWorker: VirtualCipurseAPDUWorker
    lateinit var toolbarTitle: TextView
    lateinit var toolbarSubtitle: TextView
    private lateinit var recyclerView: RecyclerView
    lateinit var selectDeviceProcess: ConstraintLayout
    lateinit var nfcProcess: ConstraintLayout
    lateinit var confirmProcess: ConstraintLayout
    lateinit var ticketProcess: ConstraintLayout
    private var isInjected = false
    lateinit var nfcStateDescription: TextView
    lateinit var buttonTicketList: ImageView
    lateinit var buttonReplySearch: Button
    lateinit var updateMessageBody: View
    private lateinit var updateButtonWarning: TextView
    private lateinit var updateButton: Button
    lateinit var updateButtonBody: View
    lateinit var asciiTextViewBody: FrameLayout
    lateinit var asciiTextView: AppCompatTextView
    private lateinit var ticketFareText: TextView
    private lateinit var nfcDivider: View
    private lateinit var ticketRouteLabel: TextView
    private lateinit var ticketStatusText: TextView
    private lateinit var confirmDetailsText: TextView
    private lateinit var nfcDividerBottom: View
    private lateinit var routeNumberHeader: TextView
    private lateinit var transportNumberHeader: TextView
    private lateinit var timeHeader: TextView
    private lateinit var ticketNumberHeader: TextView
    private lateinit var transportTypeDescription: TextView
    private lateinit var cardNumberDescription: TextView
    private lateinit var routeNumberDescription: TextView
    private lateinit var transportNumberDescription: TextView
    private lateinit var transportTerminalNumberDescription: TextView

    // Animations
    private lateinit var animNFCSearch: AnimatedVectorDrawableCompat
    lateinit var animNFCRead: AnimatedVectorDrawableCompat
    lateinit var animNFCFail: AnimatedVectorDrawableCompat

    lateinit var nfcSearchImageView: ImageView
    lateinit var nfcReadImageView: ImageView
    lateinit var nfcFailImageView: ImageView
    lateinit var nfcOffImageView: ImageView

    /**
     * Starts at -1, which equals STATE_OFF, so the first setNfcState(STATE_OFF, ...) counts as no
     * change.
     */
    var nfcState: Int = -1

    private lateinit var bleCommHelper: CardSession
    private lateinit var itemAdapter: ItemAdapter
    /**
     * Built on the first read of blePayViewModel. The three providers supply, in ViewModelLazy's
     * order, the store, the factory and the creation extras.
     */
    private val blePayViewModelLazy = ViewModelLazy(
        BlePayVirtualCardViewModel::class,
        FragmentActivityProvider(this, 0),
        FragmentActivityProvider(this, 2),
        FragmentActivityProvider(this, 1)
    )
    lateinit var lastScanResult: BleDeviceInfo

    /**
     * Holds the ticket shown without ticket data, so refreshUpdateWarning can redraw its details
     * later.
     */
    var pendingTicket: BleVCardTicket? = null
    var isTicketPending = false
    val ticketViewModelLazy = ViewModelLazy(
        BleVCardTicketViewModel::class,
        FragmentActivityProvider(this, 3),
        FragmentActivityProvider(this, 5),
        FragmentActivityProvider(this, 4)
    )

    /**
     * Delay before the third runnable that connectToDevice posts.
     */
    private val uiUpdateDelay = 1000L
    /**
     * Multiplied by DevSettings.scanTimeoutFactor in connectToDevice. For example, a factor of 2
     * gives a 6000 ms delay.
     */
    private val scanTimeoutBase = 3000L
    /**
     * Fixed 60 s delay for the scanTimeoutHandler runnable in connectToDevice. It is not scaled by
     * the factor.
     */
    private val scanWindowMs = 60000L
    val connectTimeoutMs = 15000L

    val blePayViewModel: BlePayVirtualCardViewModel
        get() = blePayViewModelLazy.value


    var isDeviceSelected = false

    /**
     * Raw scan entries, possibly several per vehicle. They are cleared when each scan starts and
     * merged by buildDeviceList.
     */
    val scanResults = ArrayList<BleDeviceInfo>()
    /**
     * Replaced with an empty list at each scan start. showDeviceListScreen hands the current list
     * to a new ItemAdapter.
     */
    var devices: List<BleDeviceInfoLight> = ArrayList<BleDeviceInfoLight>()

    /**
     * Base delay for the runnable posted by startScanning, scaled by
     * DevSettings.scanTimeoutFactor.
     */
    private val nfcScanTimeout = 3000L

    /**
     * setNfcState compares against these values. The other states are -2 for failed, 2 for success
     * and -1 for off.
     */
    @JvmField
    val STATE_SEARCHING = 1
    val STATE_FAILED = -2
    val STATE_SUCCESS = 2

    // The confirm step's views (BleTicketCallback kind 3).
    lateinit var confirmRouteHeader: TextView
    lateinit var confirmTransportNumberHeader: TextView
    lateinit var confirmCardNumberDescription: TextView
    lateinit var confirmTransportTypeDescription: TextView
    lateinit var confirmButtonPurchase: View
    lateinit var confirmButtonResearch: View
    private val STATE_OFF = -1

    /**
     * Both flags start true. showNfcDisabledState lowers one of them, and showDeviceListScreen
     * does nothing unless both are true.
     */
    var bluetoothAvailable = true
    var locationAvailable = true


    /**
     * Main-looper handlers created by connectToDevice. startScanning, stopScanning and onDismiss
     * remove their callbacks and clear them.
     */
    private var scanHandler: Handler? = null
    var scanTimeoutHandler: Handler? = null

    /**
     * Set true when a scan starts, and reset only by stopScanning. While it is true, startScanning
     * and connectToDevice return before starting another scan.
     */
    var isScanning = false

    /**
     * Registered on the activity in onCreateView and unregistered in onDestroy.
     */
    private val bluetoothReceiver = BleVCardDialogFragmentBluetoothReceiver(this)
    private val locationReceiver = BleVCardDialogFragmentLocationReceiver(this)

    var isUpdateShown = false

    @JvmField
    var selectedDeviceInfo: BleDeviceInfoLight? = null

    /**
     * Invoked with Unit at the end of onDismiss. An exception it throws is swallowed.
     */
    var onDismissCallback: ((Unit) -> Unit)? = null
    var onPaymentCallback: ((Unit) -> Unit)? = null

    /**
     * Returns null only while the fragment has no base context and the fix flag is unset.
     * Otherwise it returns the Hilt wrapper, creating it if needed.
     */
    override fun getContext(): Context? {
        if (super.getContext() == null && !isContextReady) {
            return null
        }
        ensureContextWrapper()
        return contextWrapper
    }

    /**
     * The isInjected guard makes injection happen once, even though both onAttach overloads call
     * this method.
     */
    override fun injectFragmentComponent() {
        if (!this.isInjected) {
            this.isInjected = true
            this.apduWorker =
                (generatedComponent() as ActivityComponent).appComponent.apduWorkerProvider.get() as VirtualCipurseAPDUWorker
        }
    }

    /**
     * Reverses refreshUpdateWarning: it hides the warning, restores the enabled button shape and
     * makes the button clickable again.
     */
    fun hideUpdateWarning() {
        this.updateButtonWarning.visibility = View.GONE

        this.updateButton.background =
            ContextCompat.getDrawable(
                this.requireContext(),
                R.drawable.shape_update_button
            )
        this.updateButton.isClickable = true
    }

    /**
     * Switches the progress animation views between searching, failed and off. The visual steps
     * are posted to the image views' queues, so they run on the UI thread after pending layout. A
     * repeated state only refreshes the description text.
     */
    fun setNfcState(state: Int, statusText: String?) {

        if (this.nfcState != state) {
            AppLogger.log(
                DeviceUtils.logger, "chandeNFCAction", " new = " + state + " old = " + this.nfcState
            )

            // Moving to searching updates nfcState only when the previous state was failed or off.
            // From any other state, such as STATE_SUCCESS, nfcState keeps its old value.
            if (state == this.STATE_SEARCHING) {

                this.nfcReadImageView.post(
                    NfcStateRunnable(
                        this, statusText, 0
                    )
                )
                this.nfcOffImageView.visibility = View.INVISIBLE
                this.nfcFailImageView.visibility = View.INVISIBLE

                // The previous state picks the runnable code: 7 after failed, 8 after off.
                if (this.nfcState == STATE_FAILED) {
                    this.nfcState = state
                    this.nfcFailImageView.post(
                        MapTagClickListener(
                            this, 7
                        )
                    )

                } else if (this.nfcState == this.STATE_OFF) {
                    this.nfcState = state
                    this.nfcOffImageView.post(
                        MapTagClickListener(
                            this, 8
                        )
                    )
                }


            } else if (state == this.STATE_FAILED) {

                this.nfcFailImageView.post(
                    NfcStateRunnable(
                        this, statusText, 1
                    )
                )

                this.nfcOffImageView.visibility = View.INVISIBLE

                this.nfcState = state

                // Code 9 is posted only while the reading animation is running, before the failure
                // runnable with code 10.
                if (this.animNFCRead.isRunning) {
                    this.nfcReadImageView.post(
                        MapTagClickListener(
                            this, 9
                        )
                    )

                }
                this.nfcFailImageView.post(
                    MapTagClickListener(
                        this, 10
                    )
                )


            } else if (state == this.STATE_OFF) {

                // Off posts two runnables, codes 11 and 12, in that order on the same view's
                // queue.
                this.nfcState = state

                this.nfcOffImageView.post(
                    MapTagClickListener(
                        this, 11
                    )
                )

                this.nfcOffImageView.post(
                    MapTagClickListener(
                        this, 12
                    )
                )


            }

        } else {
            // Same state again: the fail image is hidden unless the sheet is in the failed state.
            // A null or empty text leaves the description as it was, so showNfcDisabledState's
            // call with null keeps its hint.
            if (this.nfcState != this.STATE_FAILED) {
                this.nfcFailImageView.visibility = View.INVISIBLE
            }

            if (statusText == null || statusText.isEmpty()) {
                return
            }

            this.nfcStateDescription.text = statusText
        }

    }

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this("", 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no card number or callbacks from its host, which no longer holds
        // it: it closes.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Both onAttach overloads create the context wrapper before injecting, because
     * generatedComponent relies on the attached context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.ensureContextWrapper()
        this.injectFragmentComponent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The session is built before the views. It needs the view model and the APDU worker
        // injected in onAttach.
        super.onCreateView(inflater, container, savedInstanceState)


        this.bleCommHelper = CardSession(
            this.blePayViewModel.cardHelper, this.apduWorker, null
        )

        val rootView = inflater.inflate(R.layout.fragment_ble_vcard_dialog, container, false)

        // Receivers are registered on the activity, not on the fragment context, and onDestroy
        // unregisters them from the same activity.
        this.requireActivity().registerReceiver(
            this.bluetoothReceiver, IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED")
        )
        this.requireActivity().registerReceiver(
            this.locationReceiver, IntentFilter("android.location.PROVIDERS_CHANGED")
        )

        // The sheet root is handed to the base class. onViewCreated later reads it back with
        // getRoot to pad it.
        this.setRoot(rootView.findViewById(R.id.bottom_sheet))

        this.toolbarTitle = rootView.findViewById(R.id.toolbar_title)
        this.toolbarSubtitle = rootView.findViewById(R.id.toolbar_subtitle)
        this.recyclerView = rootView.findViewById(R.id.ticket_list)
        this.selectDeviceProcess = rootView.findViewById(R.id.selectDeviceProcess)
        rootView.findViewById<View>(R.id.current_route_name)
        this.nfcProcess = rootView.findViewById(R.id.nfc_process)
        this.ticketProcess = rootView.findViewById(R.id.ticket_details_container)
        this.confirmProcess = rootView.findViewById(R.id.confirmProcess)
        this.confirmRouteHeader = rootView.findViewById(R.id.confirm_route_header)
        this.confirmTransportNumberHeader = rootView.findViewById(R.id.confirm_transport_number_header)
        this.confirmCardNumberDescription = rootView.findViewById(R.id.confirm_card_number_description)
        this.confirmTransportTypeDescription = rootView.findViewById(R.id.confirm_transport_type_description)
        this.confirmButtonPurchase = rootView.findViewById(R.id.confirm_button_purchase)
        this.confirmButtonResearch = rootView.findViewById(R.id.confirm_button_research)
        this.ticketRouteLabel = rootView.findViewById(R.id.ticket_status_text)
        this.ticketStatusText = rootView.findViewById(R.id.time_header)
        this.ticketFareText = rootView.findViewById(R.id.ticket_number_header)
        this.confirmDetailsText = rootView.findViewById(R.id.confirm_details_text)
        this.nfcDivider = rootView.findViewById(R.id.nfc_ascii)
        this.nfcDividerBottom = rootView.findViewById(R.id.nfc_ascii_body)
        this.routeNumberHeader = rootView.findViewById(R.id.route_number_header)
        this.transportNumberHeader = rootView.findViewById(R.id.transport_number_header)
        this.timeHeader = rootView.findViewById(R.id.time_value)

        this.ticketNumberHeader = rootView.findViewById(R.id.ticket_number)
        this.transportTypeDescription = rootView.findViewById(R.id.transport_type_description)
        this.cardNumberDescription = rootView.findViewById(R.id.card_number_description)
        this.routeNumberDescription = rootView.findViewById(R.id.routeNumber)
        this.transportNumberDescription = rootView.findViewById(R.id.transport_number_description)
        this.transportTerminalNumberDescription =
            rootView.findViewById(R.id.transport_terminal_number_description)
        this.asciiTextViewBody = rootView.findViewById(R.id.ascii_body)
        this.asciiTextView = rootView.findViewById(R.id.ascii_text_view)
        this.updateButtonBody = rootView.findViewById(R.id.update_button_body)
        this.updateButton = rootView.findViewById(R.id.update_button)
        this.updateButtonWarning = rootView.findViewById(R.id.update_button_warning)
        this.updateMessageBody = rootView.findViewById(R.id.update_message_body)
        this.nfcStateDescription = rootView.findViewById(R.id.nfc_state_description)
        this.buttonReplySearch = rootView.findViewById(R.id.button_reply_search)


        // One listener class is used for three buttons. The integer picks the action: 0 for retry
        // search, 1 for update, 2 for the ticket list.
        this.buttonReplySearch.setOnClickListener(
            ButtonClickListener(
                this, 0
            )
        )
        this.updateButton.setOnClickListener(
            ButtonClickListener(
                this, 1
            )
        )
        this.buttonTicketList = rootView.findViewById(R.id.button_ticket_list)



        this.buttonTicketList.setOnClickListener(
            ButtonClickListener(
                this, 2
            )
        )


        // The !! fails fast if a drawable cannot be inflated as an animated vector, before any
        // view uses it.
        this.animNFCSearch =
            AnimatedVectorDrawableCompat.create(this.requireActivity(), R.drawable.anim_nfc_search)!!
        this.animNFCRead = AnimatedVectorDrawableCompat.create(
            this.requireActivity(), R.drawable.anim_nfc_reading
        )!!
        this.animNFCFail = AnimatedVectorDrawableCompat.create(
            this.requireActivity(), R.drawable.anim_nfc_reading_fail
        )!!


        this.nfcSearchImageView = rootView.findViewById(R.id.nfcSearchImageView)
        this.nfcReadImageView = rootView.findViewById(R.id.nfcReadImageView)
        this.nfcFailImageView = rootView.findViewById(R.id.nfcFailImageView)
        this.nfcOffImageView = rootView.findViewById(R.id.nfcOffImageView)

        // Each animation gets its own listener, coded 0, 1 and 2 in the same order as search, read
        // and fail.
        this.animNFCSearch.registerAnimationCallback(
            VibrationAnimationListener(
                this, 0
            )
        )
        this.animNFCRead.registerAnimationCallback(
            VibrationAnimationListener(
                this, 1
            )
        )
        this.animNFCFail.registerAnimationCallback(
            VibrationAnimationListener(
                this, 2
            )
        )

        this.nfcSearchImageView.setImageDrawable(this.animNFCSearch)
        this.nfcReadImageView.setImageDrawable(this.animNFCRead)
        this.nfcFailImageView.setImageDrawable(this.animNFCFail)
        // All four state images start hidden. showNfcStartState then decides whether searching or
        // the off image appears.
        this.nfcSearchImageView.visibility = View.INVISIBLE
        this.nfcReadImageView.visibility = View.INVISIBLE
        this.nfcFailImageView.visibility = View.INVISIBLE
        this.nfcOffImageView.visibility = View.INVISIBLE

        val bleHelper = this.blePayViewModel.bleHelper

        // This hook is installed on the view model's scan helper, so it can outlive the view if
        // the view model is shared with the activity.
        bleHelper.logBuffer =
            ActionCallback(
                this, 1
            )





        // Callbacks go on the session built above. showTicketDetails may later replace that
        // session, and the replacement gets only onFailure and onSuccess.
        this.bleCommHelper.onComplete =
            ArgRunnable(
                this, 0
            )







        this.bleCommHelper.onFailure =
            ActionCallback(
                this, 2
            )
        this.bleCommHelper.onCardReady =
            ActionCallback(
                this, 3
            )


        this.bleCommHelper.onSuccess = BleResponseHandler(this, 0)

        // Opens on the progress pane. It starts a scan when Bluetooth and location are on, and
        // otherwise shows the off state.
        this.showNfcStartState()

        val backPressCallback = BackPressCallback(this, 0)

        val dialog = this.dialog

        if (dialog is ComponentDialog) {
            val dispatcher = dialog.onBackPressedDispatcher
            if (dispatcher != null) {
                // The back callback is bound to the view lifecycle, so it is removed together with
                // the view.
                dispatcher.addCallback(
                    this.viewLifecycleOwner,
                    backPressCallback
                )
            }
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistering a receiver that is not registered throws, and requireActivity throws once
        // the fragment is detached. Both cases are swallowed.
        try {
            this.requireActivity().unregisterReceiver(this.bluetoothReceiver)
            this.requireActivity().unregisterReceiver(this.locationReceiver)
        } catch (_: Exception) {
        }

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Each cleanup step has its own try, so a failure in one does not skip the next ones or
        // the dismiss callback.
        try {
            this.blePayViewModel.bleHelper.stopScan()
            this.blePayViewModel.cardHelper.disconnect()
        } catch (_: Exception) {
        }

        try {
            this.scanHandler?.removeCallbacksAndMessages(null)
            this.scanTimeoutHandler?.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }

        try {
            this.onDismissCallback?.invoke(Unit)
        } catch (_: Exception) {
        }
    }

    /**
     * Views are inflated with the Hilt fragment context wrapper, so injected views inside the
     * layout can find the fragment's component.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val originalInflater = super.onGetLayoutInflater(savedInstanceState)
        return originalInflater.cloneInContext(
            FragmentComponentManager.createContextWrapper(
                originalInflater, this
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On API 35 and later, activity windows are drawn edge to edge. The sheet is padded by the
        // bottom system-bar inset so its content is not covered by the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val sheet = this.getRoot()

                // Bottom inset of the system bars of the current activity window
                val navBarBottom = try {
                    // If there is no current activity, or no insets yet, the padding falls back to
                    // 0.
                    val decorView = App.currentActivity!!.window.decorView
                    ViewCompat.getRootWindowInsets(decorView)
                        ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                } catch (_: Exception) {
                    0
                }

                sheet.setPadding(0, 0, 0, navBarBottom)
            } catch (_: Exception) {
            }
        }
    }


    /**
     * Starts a scan filtered by deviceInfo and shows the progress pane. The pane switch and
     * selectedDeviceInfo happen even when a scan is already running and the method returns early.
     */
    fun connectToDevice(deviceInfo: BleDeviceInfoLight) {
        selectedDeviceInfo = deviceInfo
        this.buttonTicketList.visibility = View.GONE
        this.toolbarTitle.text = this.getString(R.string.title_waiting_connect)
        this.toolbarSubtitle.text = this.getString(R.string.subtitle_waiting_connect)
        this.selectDeviceProcess.visibility = View.GONE
        this.ticketProcess.visibility = View.GONE
        this.confirmProcess.visibility = View.GONE
        this.nfcProcess.visibility = View.VISIBLE

        val service = DevSettings

        // Bluetooth counts as available only if the availability setting is not 1 and the adapter
        // exists and is enabled. A null adapter yields null, which fails == true, and an exception
        // yields false.
        val bleAvailable = service.bluetoothAvailability != 1 && run {
            try {
                (App.appContext.getSystemService(
                    Context.BLUETOOTH_SERVICE
                ) as BluetoothManager).adapter?.isEnabled
            } catch (e: Exception) {
                false
            }
        } == true

        if (bleAvailable && this.isLocationEnabled()) {
            if (this.isScanning) return

            val scanStatus = this.getString(R.string.scanning_in_progress)

            this.setNfcState(this.STATE_SEARCHING, scanStatus)


            // Old delayed callbacks are removed before new ones are posted, so a timeout from an
            // earlier scan cannot fire against this one.
            this.scanHandler?.removeCallbacksAndMessages(null)
            this.scanHandler = null


            this.scanTimeoutHandler?.removeCallbacksAndMessages(null)
            this.scanTimeoutHandler = null

            this.isDeviceSelected = false

            this.scanResults.clear()

            this.devices = emptyList()

            this.isUpdateShown = false

            this.isScanning = true

            this.blePayViewModel.bleHelper.startScan(deviceInfo)


            this.scanHandler = Handler(
                Looper.getMainLooper()
            )


            // Code 4 fires after scanTimeoutFactor × 3000 ms. For example, a factor of 3 gives
            // 9000 ms.
            this.scanHandler?.postDelayed(
                MapTagClickListener(
                    this, 4
                ),
                service.scanTimeoutFactor * this.scanTimeoutBase
            )

            this.scanTimeoutHandler = Handler(
                Looper.getMainLooper()
            )

            this.scanTimeoutHandler?.postDelayed(
                MapTagClickListener(
                    this, 5
                ), this.scanWindowMs
            )

            // This handler is not stored, so stopScanning and onDismiss do not remove its 1000 ms
            // runnable.
            Handler(
                Looper.getMainLooper()
            ).postDelayed(
                MapTagClickListener(
                    this, 6
                ), this.uiUpdateDelay
            )


        } else {
            this.showNfcDisabledState()
        }
    }

    /**
     * Resets to the searching screen with no device chosen. It scans only when Bluetooth and
     * location are both on, and then hides the retry button.
     */
    fun showNfcStartState() {

        this.selectedDeviceInfo = null
        this.buttonTicketList.visibility = View.VISIBLE
        this.toolbarTitle.text = this.getString(R.string.title_waiting_connect)
        this.toolbarSubtitle.text = this.getString(R.string.subtitle_waiting_connect)
        this.selectDeviceProcess.visibility = View.GONE
        this.ticketProcess.visibility = View.GONE
        this.confirmProcess.visibility = View.GONE
        this.nfcProcess.visibility = View.VISIBLE

        val settings = DevSettings

        // Check whether Bluetooth is available and turned on

        val shouldStartNfc = settings.bluetoothAvailability != 1 && run {
            try {
                (App.appContext.getSystemService(
                    Context.BLUETOOTH_SERVICE
                ) as BluetoothManager).adapter?.isEnabled
            } catch (_: Exception) {
                false
            }
        } == true


        if (shouldStartNfc && this.isLocationEnabled()) {

            this.buttonReplySearch.visibility = View.GONE
            this.startScanning()
        } else {
            this.showNfcDisabledState()
        }
    }

    /**
     * Uses the flags left by showNfcDisabledState rather than querying the system again. Each call
     * builds a fresh adapter over the current devices list.
     */
    fun showDeviceListScreen() {
        val btAvailable = bluetoothAvailable
        val locAvailable = locationAvailable

        if (btAvailable && locAvailable) {
            this.buttonTicketList.visibility = View.VISIBLE
            this.toolbarTitle.text = this.getString(R.string.waiting_virtual_card)
            this.toolbarSubtitle.text = this.getString(R.string.select_virtual_card_for_connection)
            this.nfcProcess.visibility = View.GONE
            this.ticketProcess.visibility = View.GONE
            this.confirmProcess.visibility = View.GONE
            this.selectDeviceProcess.visibility = View.VISIBLE

            val context = this.requireContext()

            val currentDevices = this.devices

            val adapter = ItemAdapter(
                context, currentDevices
            )
            this.itemAdapter = adapter

            // Adapter callbacks are coded 4 for item clicks and 5 for header clicks.
            this.itemAdapter.onItemClick = ActionCallback(
                this, 4
            )



            this.itemAdapter.onHeaderClick =
                ActionCallback(
                    this, 5
                )




            val layoutManager = LinearLayoutManager(this.getActivity())
            this.recyclerView.layoutManager = layoutManager

            this.recyclerView.adapter = this.itemAdapter
        }
    }

    /**
     * Fills the ticket pane. With ticket data present it shows the text. With no data it shows the
     * update button and binds a new session to this ticket's number.
     */
    fun showTicketDetails(ticket: BleVCardTicket) {
        this.selectedDeviceInfo = null
        this.buttonTicketList.visibility = View.VISIBLE
        this.toolbarTitle.text = this.getString(R.string.ticket_details_title)
        this.toolbarSubtitle.text = this.getString(R.string.subtitle_waiting_connect)
        this.selectDeviceProcess.visibility = View.GONE
        this.ticketProcess.visibility = View.VISIBLE
        this.confirmProcess.visibility = View.GONE
        this.nfcProcess.visibility = View.GONE


        this.routeNumberHeader.text =
            this.requireContext().getString(R.string.ticket_route) + " " + ticket.route
        this.transportNumberHeader.text = DeviceUtils.formatCardNumber(
            ticket.vehicleNumber
        )
        this.timeHeader.text = ShapeDrawables.formatDateTime(ticket.time)

        this.ticketNumberHeader.text = this.getString(R.string.ticket_title) + ticket.number

        this.cardNumberDescription.text = SecureSettings.formatMasked(
            this.cardNumber, false
        )

        // The vehicle type is matched as a single power of two. Any other value, including a
        // combination such as 3, shows the bus label.
        this.transportTypeDescription.text = when (ticket.vehicleType) {
            1 -> this.getString(R.string.transport_type_underground)
            2 -> this.getString(R.string.transport_type_bus)
            4 -> this.getString(R.string.transport_type_tram)
            8 -> this.getString(R.string.transport_type_train)
            16 -> this.getString(R.string.transport_type_personal)
            32 -> this.getString(R.string.transport_type_shuttle)
            64 -> this.getString(R.string.transport_type_intercity)
            128 -> this.getString(R.string.transport_type_airport)
            else -> this.getString(R.string.transport_type_bus)
        }

        this.routeNumberDescription.text = ticket.route

        this.transportNumberDescription.text = DeviceUtils.formatCardNumber(
            ticket.vehicleNumber
        )
        this.transportTerminalNumberDescription.text = ticket.device.toString()

        val bleAvailable = DevSettings.bluetoothAvailability != 1 && run {
            try {
                (App.appContext.getSystemService(
                    Context.BLUETOOTH_SERVICE
                ) as BluetoothManager).adapter?.isEnabled
            } catch (e: Exception) {
                false
            }
        } == true

        // If Bluetooth or location is off, the update button is disabled. That call cannot come
        // back here, because nfcProcess was hidden just above.
        if (!this.isLocationEnabled() || !bleAvailable) {
            this.refreshUpdateWarning()
        }

        val ticketData = ticket.ticket
        if (ticketData != null && ticketData.length != 0) {
            // Blank ticket data, such as spaces only, clears the text and skips the auto-fit task.
            // The update views are still hidden.
            if (ticketData.isBlank()) {
                this.asciiTextView.text = ""
            } else {
                this.asciiTextView.text = ticketData

                this.asciiTextView.post(
                    AutoFitTextTask(
                        this.asciiTextView, ticketData, 0
                    )
                )
            }

            this.updateButtonBody.visibility = View.GONE
            this.updateMessageBody.visibility = View.GONE

            this.asciiTextView.post(
                MapTagClickListener(
                    this, 13
                )
            )
        } else {
            this.asciiTextViewBody.visibility = View.GONE
            this.updateButtonBody.visibility = View.VISIBLE
            this.pendingTicket = ticket


            // Replaces the session built in onCreateView. Its success handler binds the result to
            // this ticket.
            this.bleCommHelper = CardSession(
                this.blePayViewModel.cardHelper,
                this.apduWorker,
                Integer.valueOf(ticket.number)
            )


            this.bleCommHelper.onFailure =
                ActionCallback(
                    this, 0
                )

            this.bleCommHelper.onSuccess =
                TicketBindingFunction(
                    ticket, this
                )
        }
    }

    /**
     * The wrapper is created only once. A later attach reuses it, and the Activity onAttach
     * overload checks that it belongs to the same activity.
     */
    fun ensureContextWrapper() {
        if (this.contextWrapper == null) {
            val originalContext = super.getContext()

            this.contextWrapper =
                FragmentComponentManager.createContextWrapper(
                    originalContext, this
                )

            this.isContextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * If the service cannot be read, the method reports location as enabled.
     */
    fun isLocationEnabled(): Boolean {
        try {
            val locationManager = this.requireContext().getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager


            return LocationManagerCompat.isLocationEnabled(locationManager)
        } catch (_: Exception) {
            return true
        }
    }

    /**
     * Assumes only one cause: if Bluetooth is on, location must be off. Otherwise Bluetooth is
     * marked off and location is queried.
     */
    fun showNfcDisabledState() {
        val bleAvailable = DevSettings.bluetoothAvailability != 1 && run {
            try {
                (App.appContext.getSystemService(
                    Context.BLUETOOTH_SERVICE
                ) as BluetoothManager).adapter?.isEnabled
            } catch (_: Exception) {
                false
            }
        } == true

        if (bleAvailable) {
            this.bluetoothAvailable = true
            this.locationAvailable = false
            this.nfcStateDescription.text = this.getString(R.string.hint_geoservice_disabled)
        } else {
            this.bluetoothAvailable = false
            this.locationAvailable = this.isLocationEnabled()
            this.nfcStateDescription.text = this.getString(R.string.hint_turn_on_bluetooth)
        }

        this.nfcSearchImageView.visibility = View.INVISIBLE
        this.nfcReadImageView.visibility = View.INVISIBLE
        this.nfcFailImageView.visibility = View.INVISIBLE
        this.nfcOffImageView.visibility = View.VISIBLE

        // The off image is set visible directly above, because setNfcState does nothing visible
        // when the state is already off, as it is initially.
        this.setNfcState(this.STATE_OFF, null)
    }

    /**
     * Disables the update button and stops any scan or connection. If a ticket is pending while
     * the progress pane is visible, the ticket details are shown again.
     */
    fun refreshUpdateWarning() {
        this.updateButtonWarning.text = this.getString(R.string.error_internet_connection_failed)
        this.updateButtonWarning.visibility = View.VISIBLE
        this.updateButton.background =
            ContextCompat.getDrawable(
                this.requireContext(), R.drawable.shape_update_button_disabled
            )
        this.updateButton.isClickable = false
        try {
            this.blePayViewModel.bleHelper.stopScan()
        } catch (_: Exception) {
        }

        try {
            this.blePayViewModel.cardHelper.disconnect()
        } catch (_: Exception) {
        }

        // Only when the ticket text and the message are both visible are they swapped for the
        // disabled update button.
        if (this.ticketProcess.visibility == View.VISIBLE && this.asciiTextViewBody.visibility == View.VISIBLE && this.updateMessageBody.visibility == View.VISIBLE) {
            this.updateMessageBody.visibility = View.GONE
            this.asciiTextViewBody.visibility = View.GONE
            this.updateButtonBody.visibility = View.VISIBLE
        }

        if (this.nfcProcess.visibility == View.VISIBLE && this.pendingTicket != null) {


            this.showTicketDetails(this.pendingTicket!!)
        }
    }

    // Groups scan results by route, vehicle type and vehicle number and averages their RSSI
    fun buildDeviceList(): List<BleDeviceInfoLight> {
        val deviceList = ArrayList<BleDeviceInfoLight>()
        val scanResults = this.scanResults

        for (result in scanResults) {


            var existingInfo: BleDeviceInfoLight? = null
            val iterator = deviceList.iterator()



            while (iterator.hasNext()) {
                val info = iterator.next()
                if (info.routeNumber != result.serviceData.routeNumber) {
                    continue
                }
                if (info.vehicleType == result.serviceData.vehicleType && info.vehicleNumber == result.serviceData.vehicleNumber) {
                    existingInfo = info
                    break
                }
            }

            if (existingInfo == null) {

                val sameVehicle = ArrayList<BleDeviceInfo>()


                for (profile in scanResults) {


                    // The entry itself always matches, so sameVehicle is never empty and the
                    // average is never NaN.
                    if (profile.serviceData.routeNumber == result.serviceData.routeNumber && profile.serviceData.vehicleType == result.serviceData.vehicleType && profile.serviceData.vehicleNumber == result.serviceData.vehicleNumber) {
                        sameVehicle.add(profile)
                    }
                }


                val rssiList = ArrayList<Int>(
                    sameVehicle.size
                )


                for (profile in sameVehicle) {


                    rssiList.add(Integer.valueOf(profile.rssi))
                }

                // roundToInt rounds halves up. For example, RSSI −60 and −71 average to −65.5,
                // which becomes −65.
                val avgRssi2 = rssiList.average().roundToInt()


                deviceList.add(
                    BleDeviceInfoLight(
                        avgRssi2,
                        vehicleType = result.serviceData.vehicleType,
                        routeNumber = result.serviceData.routeNumber,
                        vehicleNumber = result.serviceData.vehicleNumber
                    )
                )
            }
        }

        // The grouped list is sorted with TicketComparator mode 0 before it is returned.
        return deviceList.sortedWith(TicketComparator(0))
    }




    /**
     * Starts an unfiltered scan. Unlike connectToDevice, it first disconnects the card helper. The
     * ticket-list button is shown even when the scan is already running.
     */
    fun startScanning() {
        this.buttonTicketList.visibility = View.VISIBLE
        if (this.isScanning) return

        this.blePayViewModel.cardHelper.disconnect()
        this.scanHandler?.removeCallbacksAndMessages(null)
        this.scanHandler = null
        this.scanTimeoutHandler?.removeCallbacksAndMessages(null)
        this.scanTimeoutHandler = null
        this.isDeviceSelected = false
        this.scanResults.clear()
        this.devices = emptyList()
        this.isScanning = true


        this.setNfcState(this.STATE_SEARCHING, null)
        this.blePayViewModel.bleHelper.startScan(null)


        // This delayed runnable, code 0, is not stored, so later cancellation of the two handlers
        // does not remove it.
        Handler(Looper.getMainLooper()).postDelayed(
            MapTagClickListener(
                this, 0
            ), this.nfcScanTimeout * DevSettings.scanTimeoutFactor

        )
    }

    /**
     * The only shown place that clears isScanning. It must run before startScanning or
     * connectToDevice can start a new scan.
     */
    fun stopScanning() {
        this.blePayViewModel.bleHelper.stopScan()
        this.isScanning = false
        this.isDeviceSelected = false
        this.scanHandler?.removeCallbacksAndMessages(null)
        this.scanHandler = null
        this.scanTimeoutHandler?.removeCallbacksAndMessages(null)
        this.scanTimeoutHandler = null
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)

        val wrapper = this.contextWrapper
        // A second attach with a wrapper from another activity fails here, because the injected
        // component is bound to the first activity.
        Preconditions.checkState(
            wrapper == null || FragmentComponentManager.findActivity(
                wrapper
            ) === context,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )

        this.ensureContextWrapper()
        this.injectFragmentComponent()
    }

    companion object {
        /** The receivers' call: the Bluetooth and location warning is hidden. */
        @JvmStatic
        fun hideUpdateWarning(fragment: BleVCardDialogFragment) = fragment.hideUpdateWarning()
    }
}
