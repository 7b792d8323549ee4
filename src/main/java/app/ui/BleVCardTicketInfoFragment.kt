/*
 * A bottom sheet that shows one Bluetooth virtual-card ticket: masked card number, route, vehicle
 * number and type, terminal, time and ticket number. When the ticket already carries text,
 * onCreateView shows it in a self-fitting text view. When it carries none and is under three hours
 * old, onCreateView wires a CardSession to handler objects and fires the update button's click.
 * Bluetooth and location changes are watched by two broadcast receivers, which are registered only
 * when every required permission is granted. onDestroy stops scanning, disconnects and unregisters
 * them. The non-private flags and views are reachable by the helper classes, each of which is
 * built with this fragment.
 */
package app.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import app.settings.AutoFitTextTask
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.settings.ShapeDrawables
import app.session.BleVCardTicket
import app.session.CardSession
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.abs
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel
import ru.cyvezo.transport.fragment.BleVCardTicketInfoFragmentBluetoothReceiver
import ru.cyvezo.transport.fragment.BleVCardTicketInfoFragmentLocationReceiver
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorker

@AndroidEntryPoint
class BleVCardTicketInfoFragment(
    val ticket: BleVCardTicket,
    contentLayoutId: Int
) : Hilt_BleVCardTicketInfoFragment(contentLayoutId, true) {

    /**
     * Injected by Hilt. It is read only when the CardSession is built in the fetch branch of
     * onCreateView.
     */
    @Inject
    internal lateinit var apduWorker: VirtualCipurseAPDUWorker

    /**
     * viewModels() with no owner argument scopes the model to this fragment, so its bleHelper and
     * cardHelper are shared by every method here and by the handlers.
     */
    val bleViewModel by viewModels<BlePayVirtualCardViewModel>()
    val ticketViewModel by viewModels<BleVCardTicketViewModel>()

    var isReady: Boolean = false

    /**
     * These flags start true. onCreateView overwrites bluetoothEnabled and locationEnabled from
     * the device, and sets permissionsGranted to false only when the permission check fails.
     */
    var bluetoothEnabled: Boolean = true
    var locationEnabled: Boolean = true
    var permissionsGranted: Boolean = true

    val retryDelayMs = 3000L
    private val connectTimeoutMs = 15000L
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, which is three hours. It is the age limit within which a
     * ticket without text triggers a fetch.
     */
    private val ticketValidityMs = 3 * 60 * 60 * 1000L
    var isRetrying = false

    private var handler: Handler? = null
    /**
     * Both receivers hold this fragment from construction on. They are registered against the
     * activity only in the permission branch of onCreateView.
     */
    private val bluetoothReceiver = BleVCardTicketInfoFragmentBluetoothReceiver(this)
    private val locationReceiver = BleVCardTicketInfoFragmentLocationReceiver(this)
    /**
     * Assigned only in the fetch branch of onCreateView. Any read on another path throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bleCommHelper: CardSession

    private lateinit var routeNumberHeader: TextView
    private lateinit var transportNumberHeader: TextView
    private lateinit var timeHeader: TextView
    private lateinit var ticketNumberHeader: TextView
    private lateinit var transportTypeDescription: TextView
    private lateinit var routeNumberDescription: TextView
    private lateinit var transportNumberDescription: TextView
    private lateinit var transportTerminalNumberDescription: TextView
    private lateinit var cardNumberDescription: TextView
    lateinit var asciiTextViewBody: FrameLayout
    lateinit var asciiTextView: AppCompatTextView
    lateinit var updateButtonBody: View
    lateinit var updateMessageBody: View
    lateinit var updateButton: Button
    private lateinit var updateButtonWarning: TextView

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this(BleVCardTicket(0, "", 0L, 0, "", "", 0, null), 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no ticket from its host, which no longer holds it: it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view that super returns is discarded; the inflated card layout below becomes the
        // sheet's view.
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.layout_card_view, container, false).apply {
            routeNumberHeader = findViewById(R.id.cardRouteNumberHeader)
            transportNumberHeader = findViewById(R.id.cardTransportNumberHeader)
            timeHeader = findViewById(R.id.cardTimeHeader)
            ticketNumberHeader = findViewById(R.id.cardTicketNumberHeader)
            transportTypeDescription = findViewById(R.id.cardTransportTypeDescription)
            routeNumberDescription = findViewById(R.id.cardRouteNumberDescription)
            transportNumberDescription = findViewById(R.id.cardTransportNumberDescription)
            transportTerminalNumberDescription = findViewById(R.id.cardTransportTerminalDescription)
            cardNumberDescription = findViewById(R.id.cardNumberDescription)
            asciiTextViewBody = findViewById(R.id.cardAsciiTextBody)
            asciiTextView = findViewById(R.id.cardAsciiText)
            updateButtonBody = findViewById(R.id.cardUpdateButtonBody)
            updateButton = findViewById(R.id.cardUpdateButton)
            updateButtonWarning = findViewById(R.id.cardUpdateButtonWarning)
            updateMessageBody = findViewById(R.id.cardUpdateMessageBody)
            // bottomInsetView takes the progress view, which onViewCreated pads by the system-bar
            // inset on newer Android versions.
            bottomInsetView = findViewById(R.id.cardUpdateButtonProgress)
        }

        locationEnabled = isLocationEnabled()
        bluetoothEnabled = DeviceUtils.isBluetoothEnabled()
        // The disabled state appears when either service is off. For example, Bluetooth off with
        // location on still shows the location warning and disables the button.
        if (!isLocationEnabled() || !DeviceUtils.isBluetoothEnabled()) showLocationDisabledState()

        // From API 31 the check needs BLUETOOTH_SCAN, BLUETOOTH, BLUETOOTH_CONNECT and both
        // location permissions. Below API 31 it needs BLUETOOTH_ADMIN, BLUETOOTH and both location
        // permissions. && stops at the first denial, and any denial fails the whole check.
        val hasPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH
                ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.BLUETOOTH_ADMIN
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH
                ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        }
        // The two receivers are registered together or not at all. When neither is registered,
        // onDestroy's unregister throws IllegalArgumentException, and its catch absorbs it.
        if (hasPermissions) {
            val btFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            requireActivity().registerReceiver(bluetoothReceiver, btFilter)
            val locFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
            requireActivity().registerReceiver(locationReceiver, locFilter)
        } else {
            // Without permissions the button gets the requirements warning and the red_2
            // background, and is disabled. The receivers stay unregistered, so system state
            // changes are not followed.
            permissionsGranted = false
            updateButtonWarning.text = this.getString(R.string.scan_message_requirements)
            updateButtonWarning.visibility = View.VISIBLE
            updateButton.background = ButtonBackgroundHelper.createBackground(
                requireContext(),
                R.drawable.rounded_button_red_2
            )
            // The disable is queued on the button's UI queue instead of applied at once.
            // resetUpdateButton queues its enable the same way, so the two run in the order they
            // were posted.
            updateButton.post { updateButton.isEnabled = false }
        }

        // Clicks go to ViewClickHandler built with this fragment and selector 2. The fetch branch
        // below fires this same listener in code.
        updateButton.setOnClickListener(ViewClickHandler(this, 2))

        // Данные пассажира
        cardNumberDescription.text = SecureSettings.formatMasked(ticket.card, false)
        // Номера
        routeNumberHeader.text = "${this@BleVCardTicketInfoFragment.getString(R.string.scan_history_route_number)} ${ticket.route}"
        // The vehicle number is formatted by formatCardNumber both here and in the description
        // row.
        transportNumberHeader.text = DeviceUtils.formatCardNumber(ticket.vehicleNumber)
        timeHeader.text           = ShapeDrawables.formatDateTime(ticket.time)

        // Номер билета
        ticketNumberHeader.text = "${this@BleVCardTicketInfoFragment.getString(R.string.scan_history_ticket_number)}${ticket.number}"

        val vehicleType = ticket.vehicleType
        // vehicleType is matched against single-bit values 1, 2, 4 through 128. Anything else
        // falls back to the trolley label, including 0 or combined bits such as 3 (1 | 2). For
        // example, 32 shows the bus label.
        transportTypeDescription.text = when (vehicleType) {
            1 ->   this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_tram)
            2 ->   this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_trolley)
            4 ->   this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_electro_bus)
            8 ->   this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_electric_train)
            16 ->  this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_metro)
            32 ->  this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_bus)
            64 ->  this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_taxi)
            128 -> this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_shuttle_bus)
            else ->  this@BleVCardTicketInfoFragment.getString(R.string.scan_history_transport_trolley)
        }

        routeNumberDescription.text         = ticket.route
        transportNumberDescription.text     = DeviceUtils.formatCardNumber(ticket.vehicleNumber)
        // device is an Int, shown as its plain decimal string.
        transportTerminalNumberDescription.text = ticket.device.toString()

        val ticketValue = ticket.ticket
        // There are three cases. Null or "" goes to the fetch branch. Whitespace only, such as "
        // ", clears the text view. Any other value is shown and fitted.
        if (!ticketValue.isNullOrEmpty()) {
            if (ticketValue.isBlank()) {
                asciiTextView.text = ""
            } else {
                asciiTextView.setText(ticketValue)
                // The fitting task is posted, so it runs on the UI queue after onCreateView
                // returns and the text is already set.
                asciiTextView.post(
                    AutoFitTextTask(
                        asciiTextView,
                        ticketValue)
                    )
            }
            // A ticket with text needs no fetch, so the update button and message areas are hidden
            // and only the text is shown.
            updateButtonBody.visibility = View.GONE
            updateMessageBody.visibility = View.GONE
            asciiTextView.post { asciiTextView.visibility = View.VISIBLE }
        } else {
            asciiTextViewBody.visibility = View.GONE
            // abs makes the limit apply both ways. A ticket 2 h old gives 7,200,000 < 10,800,000
            // and fetches; a ticket 4 h old does not, and the update body is left as the layout
            // sets it.
            if (abs(System.currentTimeMillis() - ticket.time) < ticketValidityMs) {
                updateButtonBody.visibility = View.VISIBLE
                // The session and all three handlers are set before the click below, so they are
                // in place when the click handler runs.
                bleCommHelper = CardSession(
                    bleViewModel.cardHelper, apduWorker, ticket.number)
                // Both step handlers are ScanStepHandler, told apart by selectors 0 and 1; success
                // goes to BleResponseHandler with selector 1.
                bleViewModel.bleHelper.logBuffer = ScanStepHandler(this,0)
                bleCommHelper.onFailure = ScanStepHandler(this,1)
                bleCommHelper.onSuccess = BleResponseHandler(this, 1)
                // callOnClick runs the listener directly and does not check isEnabled. A disable
                // posted earlier in this method has not run yet at this point anyway.
                updateButton.callOnClick()
            }
        }
        (getDialog() as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner, BackPressDismissCallback(this)
        )
        return root
    }

    /**
     * The two try blocks are separate, so a failure while stopping Bluetooth work still lets the
     * receivers be unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            // stopBleCommunication is not guarded on its own; this catch covers it together with
            // the disconnect.
            stopBleCommunication()
            bleViewModel.cardHelper.disconnect()
        } catch (_: Exception) {
        }

        try {
            requireActivity().unregisterReceiver(bluetoothReceiver)
            requireActivity().unregisterReceiver(locationReceiver)
        } catch (_: Exception){
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Android 15+: отступ снизу под системные панели
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val bottomInset = try {
                    // A null currentActivity makes !! throw; the inner catch turns that, or
                    // missing insets, into a padding of 0.
                    val decorView = App.currentActivity!!.window.decorView
                    ViewCompat.getRootWindowInsets(decorView)
                        ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                } catch (_: Exception) {
                    0
                }
                bottomInsetView.setPadding(0, 0, 0, bottomInset)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Any exception counts as enabled, for example requireContext throwing when the fragment is
     * detached. A failed check therefore never shows the warning.
     */
    fun isLocationEnabled(): Boolean =
        try {
            val locationManager =
                requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            LocationManagerCompat.isLocationEnabled(locationManager)
        } catch (_: Exception) {
            true
        }

    /**
     * This puts the sheet into its blocked state. It shows the location warning, applies the red_2
     * background and queues the disable. It then stops the Bluetooth helper and disconnects the
     * card helper, each in its own try so that one failure does not skip the other.
     */
    fun showLocationDisabledState() {
        updateButtonWarning.text = getString(R.string.scan_message_enable_location)
        updateButtonWarning.visibility = View.VISIBLE
        updateButton.background = ButtonBackgroundHelper.createBackground(
            requireContext(),
            R.drawable.rounded_button_red_2
        )
        updateButton.post { updateButton.isEnabled = false }
        try {
            bleViewModel.bleHelper.stop()
        } catch (_: Exception) {
        }
        try {
            bleViewModel.cardHelper.disconnect()
        } catch (_: Exception) {
        }
        // The switch back to the update button area happens only when the text area and the
        // message area are both visible. With only one of them showing, visibility is left alone.
        if (asciiTextViewBody.visibility == View.VISIBLE &&
            updateMessageBody.visibility == View.VISIBLE
        ) {
            updateMessageBody.visibility = View.GONE
            asciiTextViewBody.visibility = View.GONE
            updateButtonBody.visibility = View.VISIBLE
        }
    }

    /**
     * This stops the Bluetooth helper, then drops every pending callback and message, because a
     * null token matches all of them, and clears the handler reference. Exceptions from stop
     * propagate to the caller.
     */
    fun stopBleCommunication() {
        bleViewModel.bleHelper.stop()
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    companion object {
        /**
         * This reverses the blocked state: it hides the warning, restores the rounded_button_red
         * background and queues the enable. The warning's text is left unchanged.
         */
        fun resetUpdateButton(fragment: BleVCardTicketInfoFragment) {
            fragment.updateButtonWarning.visibility = View.GONE
            fragment.updateButton.background = ButtonBackgroundHelper.createBackground(
                fragment.requireContext(),
                R.drawable.rounded_button_red
            )
            fragment.updateButton.post { fragment.updateButton.isEnabled = true }
        }
    }
}
