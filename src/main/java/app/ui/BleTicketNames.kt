package app.ui

import android.view.View
import android.widget.TextView
import app.session.BleDeviceInfo
import app.session.BleTerminalServiceData
import app.session.BleVCardTicket
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel

// The names BleResponseHandler reads a ticket, a terminal and the ticket screens under.
val BleVCardTicket.cardId get() = card
val BleVCardTicket.timestamp get() = time
val BleVCardTicket.deviceId get() = device
val BleVCardTicket.deviceName get() = route
val BleVCardTicket.deviceAddress get() = vehicleNumber
val BleVCardTicket.deviceType get() = vehicleType
val BleTerminalServiceData.deviceName get() = routeNumber
val BleTerminalServiceData.deviceAddress get() = vehicleNumber
val BleTerminalServiceData.deviceType get() = vehicleType

val BleVCardDialogFragment.cardId get() = cardNumber
val BleVCardDialogFragment.deviceInfo: BleDeviceInfo? get() = lastScanResult
val BleVCardDialogFragment.viewModelLazy get() = ticketViewModelLazy
val BleVCardDialogFragment.errorView: TextView get() = nfcStateDescription
fun BleVCardDialogFragment.showTicket(ticket: BleVCardTicket) = showTicketDetails(ticket)
fun BleVCardDialogFragment.showError(view: TextView, text: String) {
    view.text = text
    view.visibility = View.VISIBLE
}
val BleVCardDialogFragment.ticketViewModel: BleVCardTicketViewModel get() = ticketViewModelLazy.value
val BleVCardTicketInfoFragment.viewModelLazy: Lazy<BleVCardTicketViewModel> get() = lazyOf(ticketViewModel)

val app.session.BleTerminalServiceData.isReady get() = ready
fun BleVCardDialogFragment.getBlePayViewModel() = blePayViewModel
suspend fun saveTicketCoroutine(viewModel: BleVCardTicketViewModel, ticket: BleVCardTicket) =
    kotlinx.coroutines.coroutineScope { ru.cyvezo.transport.fragment.SaveTicketTask(viewModel, ticket, null).invoke(this) }

/** A validator event with no data (BleTicketCallback's last kind): the dialog waits for the next one. */
fun BleVCardDialogFragment.onEventReceived() {}

// The pay view model's scanner, client and log as the ticket screens name them.
val ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel.scanner get() = bleHelper
val ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel.callbacks get() = cardHelper
val ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel.bleMessage get() = bleHelper.loggerBuffer
fun app.session.BleClient.reset(unused: Any?) = reset()

/** A new scan after a failed one: the running exchange stops first. */
fun BleVCardTicketInfoFragment.resetScan() = stopBleCommunication()

fun BleVCardDialogFragment.refreshState() = refreshUpdateWarning()
val ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel.client get() = cardHelper
