/*
 * Turns one callback argument into fragment UI and BLE steps, with the meaning of the argument
 * fixed by the action code given at construction: an error text, a scan result, a device error
 * code, a ticket number, a confirmed device, or a bare event. Scan results build up in the
 * fragment's scanResults and drive either an automatic pick of the strongest ready device or a
 * match against a pending ticket. A successful automatic connect stores lastScanResult, which
 * action 3 later reads to build the ticket. The flags isUpdateShown, isDeviceSelected and
 * isTicketPending live on the fragment and are shared between callback invocations.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.lifecycle.viewModelScope
import app.session.BleDeviceInfo
import app.session.BleDeviceInfoLight
import app.session.BleVCardTicket
import app.settings.DeviceUtils
import app.settings.SecureSettings
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Codes 0 to 4 pick a branch in invoke; any other code expects a Unit argument and only forwards
 * the event.
 */
class BleTicketCallback(
    private val action: Int, // 0..4, иначе — событие без данных
    private val fragment: BleVCardDialogFragment
) : (Any?) -> Unit {
    /** The fragment's callers name the fragment first (ActionCallback). */
    constructor(fragment: BleVCardDialogFragment, action: Int) : this(action, fragment)

    /**
     * The argument is cast without checks in every branch, so a value of the wrong type for the
     * action code throws ClassCastException at the cast.
     */
    override fun invoke(p1: Any?) {
        // Reads the fragment's lazy view model only when called, so only action 3 creates it.
        fun ticketViewModel(): BleVCardTicketViewModel {
            return fragment.ticketViewModelLazy.value
        }

        when (action) {
            0 -> {
                val error = p1 as String

                // The same view switch happens whatever the error text is.
                fragment.asciiTextViewBody.setVisibility(View.GONE)
                fragment.updateButtonBody.setVisibility(View.VISIBLE)

                return Unit
            }

            1 -> {
                val latest = p1 as BleDeviceInfo
                // A null pendingTicket means discovery mode with automatic selection; a non-null
                // one means waiting for one specific vehicle.
                val _pendingTicket = fragment.pendingTicket
                val serviceData = latest.serviceData
                val isReady = serviceData.isReady

                if (_pendingTicket == null) {
                    // Every event is appended, so one MAC collects many entries; the averaging
                    // below depends on this history.
                    fragment.scanResults.add(latest)
                    DevSettings.addLog("Device detected MAC: " + latest.address + ", RSSI: " + latest.rssi + ", READY: " + isReady)
                    Log.d(
                        "BLE_VIRT_CARD",
                        "MAC: " + latest.address + ", RSSI: " + latest.rssi + ", UUID: " + latest.serviceUuid + ", Data: " + serviceData
                    )

                    // автоподключение к лучшему готовому устройству
                    if (fragment.isDeviceSelected == true && fragment.isDeviceSelected == true && !fragment.isUpdateShown
                    ) {
                        // Set before selection so that further scan events do not start a second
                        // pick while this one runs. It is cleared after each connect attempt or
                        // when no ready device exists.
                        fragment.isUpdateShown = true
                        // Groups by MAC, keeps a MAC only if its most recent event is ready, and
                        // gives it the average RSSI of all its events. The strongest signal then
                        // wins because minByOrNull on abs(rssi) favours values closer to zero: -55
                        // beats -70.
                        val bestDevice = fragment.scanResults
                            .groupBy { it.address }
                            .mapNotNull { (mac, list) ->
                                // Берём последнее событие (самое свежее)
                                val latestEvent = list
                                    .lastOrNull { it.address == mac }
                                    ?: throw java.util.NoSuchElementException("List contains no element matching the predicate.")

                                // Проверяем готовность
                                if (latestEvent.serviceData.isReady) {
                                    // Считаем средний RSSI
                                    val devDataMac = fragment.scanResults.filter { it.address == mac }
                                    // The RSSI values of this MAC are copied into a list only to
                                    // be averaged.
                                    val count = devDataMac.size
                                    val rssiList = ArrayList<Int>(count)
                                    val iterator = devDataMac.iterator()
                                    while (iterator.hasNext()) {
                                        val devInfo = iterator.next()
                                        rssiList.add(devInfo.rssi)
                                    }
                                    // Example: readings -60 and -63 average to -61.5, and
                                    // roundToInt rounds ties upward, giving -61.
                                    val rssiAvg = rssiList.average().roundToInt()

                                    // Формируем BleDeviceInfo (UUID берётся из первого события этого MAC)
                                    BleDeviceInfo(
                                        address = mac,
                                        rssi = rssiAvg,
                                        serviceData = latestEvent.serviceData,
                                        serviceUuid = list.first().serviceUuid
                                    )
                                } else null
                            }
                            // Выбираем устройство с минимальным |RSSI|
                            .minByOrNull { abs(it.rssi) }

                        // A null result means no MAC currently has a ready latest event.
                        if (bestDevice != null) {
                            val viewModel = fragment.getBlePayViewModel()
                            // The Boolean result only tells whether a connect attempt started; on
                            // false the scan simply continues.
                            val result = viewModel.client.connect(bestDevice)
                            if (result) {
                                // Action 3 reads this value as the source of the ticket's device,
                                // route and vehicle data.
                                fragment.lastScanResult = bestDevice

                                val string = fragment.getString(R.string.connecting_to_device)
                                fragment.setNfcState(fragment.STATE_SUCCESS, string)
                                fragment.stopScanning()
                                // The flag is cleared on both outcomes, so the next scan event can
                                // start a new pick.
                                fragment.isUpdateShown = false

                            } else {
                                fragment.isUpdateShown = false
                            }


                        } else {
                            // нет готовых устройств
                            fragment.isUpdateShown = false
                        }

                    }


                } else {
                    // All four fields must be equal; a device that differs in any one of them is
                    // ignored, and scanning goes on.
                    if ((serviceData.deviceId == _pendingTicket.device) && (serviceData.vehicleNumber == _pendingTicket.vehicleNumber) && (serviceData.routeNumber == _pendingTicket.route) && (serviceData.vehicleType == _pendingTicket.vehicleType)) {
                        fragment.isTicketPending = true

                        // Only the first matching event arms the timeout; later matches leave the
                        // timer already running.
                        if (fragment.isDeviceSelected == false) {
                            fragment.isDeviceSelected = true

                            // очищаем прошлый таймер, чтобы был только один
                            fragment.scanTimeoutHandler?.removeCallbacksAndMessages(null)
                            // Posting on the main looper runs the timeout runnable on the UI
                            // thread after connectTimeoutMs milliseconds.
                            val handler = Handler(Looper.getMainLooper())
                            fragment.scanTimeoutHandler = handler
                            handler.postDelayed(FragmentRunnable(fragment, 1), fragment.connectTimeoutMs)
                        }
                        // Если ready → соединяемся
                        if (isReady) {
                            val viewModel = fragment.getBlePayViewModel()
                            // Connects with the raw latest event, not an averaged one; a device
                            // that is not ready gets no attempt, and the next ready event retries.
                            val result = viewModel.client.connect(latest)
                            if (result) {
                                // Если удалось запустить, можем остановить сканирование (необязательно, но удобно)
                                fragment.stopScanning()
                            }

                        }
                        // Если не ready – ждём, продолжаем сканировать


                    }
                }
                return Unit
            }

            2 -> {
                val error = p1 as String
                // "FE" is retried only when a selectedDeviceInfo exists; without one it falls
                // through to the message table and shows unknown_error.
                val isFallbackError = error == "FE"

                val bestDevice =  fragment.selectedDeviceInfo
                if (isFallbackError && bestDevice != null) {
                    fragment.connectToDevice(bestDevice)
                } else {
                    val code = fragment.STATE_FAILED
                    // Matching is exact on two-character uppercase codes; for example "0A" shows
                    // log_not_found, while "0a" or "11" shows unknown_error.
                    val errorMsg = when (error) {
                        "01" -> fragment.getString(R.string.device_too_old)
                        "02" -> fragment.getString(R.string.service_not_supported)
                        "03" -> fragment.getString(R.string.insufficient_balance)
                        "04" -> fragment.getString(R.string.problems_processing_transaction)
                        "05" -> fragment.getString(R.string.invalid_card_number)
                        "06" -> fragment.getString(R.string.service_not_found)
                        "07" -> fragment.getString(R.string.slot_not_found)
                        "08" -> fragment.getString(R.string.balance_not_available)
                        "09" -> fragment.getString(R.string.invalid_pin_code)
                        "0A" -> fragment.getString(R.string.log_not_found)
                        "0B" -> fragment.getString(R.string.room_issue)
                        "0C" -> fragment.getString(R.string.device_not_supported)
                        "0D" -> fragment.getString(R.string.check_negative_balance)
                        "0E" -> fragment.getString(R.string.cannot_verify_pin)
                        "0F" -> fragment.getString(R.string.ticket_not_found)
                        "10" -> fragment.getString(R.string.map_not_installed)
                        else -> fragment.getString(R.string.unknown_error)
                    }

                    fragment.setNfcState(code, errorMsg)
                }

                return Unit
            }

            3 -> {
                // The integer argument becomes the ticket's number field.
                val cardType = p1 as Int

                try {
                    val cardNumber = fragment.cardNumber
                    val timestamp = System.currentTimeMillis()
                    val bleDeviceInfo = fragment.lastScanResult
                    // This relies on lastScanResult being set by an earlier connect; if it is
                    // null, the NullPointerException is caught below, and check_nfc is shown.
                    val serviceData = bleDeviceInfo!!.serviceData

                    // The ticket field stays null here; the number, card, time and vehicle data
                    // are what identify the new entry.
                    val _newTicket =BleVCardTicket(
                        number = cardType,
                        card = cardNumber,
                        time = timestamp,
                        device = serviceData.deviceId,
                        route = serviceData.routeNumber,
                        vehicleNumber = serviceData.vehicleNumber,
                        vehicleType = serviceData.vehicleType,
                        ticket = null
                    )

                    val viewModel = ticketViewModel()

                    // launch returns at once, so the success state below is shown before the save
                    // finishes. Errors inside the coroutine are not caught by this try.
                    viewModel.viewModelScope.launch {
                        saveTicketCoroutine(viewModel, _newTicket)
                    }

                    fragment.setNfcState(fragment.STATE_SUCCESS, fragment.getString(R.string.ticket_created))
                } catch (_: Exception) {
                    // Any exception thrown while the ticket is built, including the null case
                    // above, ends here with a failed state.
                    fragment.setNfcState(fragment.STATE_FAILED, fragment.getString(R.string.check_nfc))
                }

                return Unit
            }

            4 -> {
                val info = p1 as BleDeviceInfoLight

                fragment.buttonTicketList.setVisibility(View.VISIBLE)

                fragment.toolbarTitle
                    .setText(fragment.getString(R.string.ticket_creation))

                fragment.toolbarSubtitle
                    .setText(fragment.getString(R.string.to_take_the_service_bring_nfccard_and_tap))

                // Of the four process panels, only the confirm panel stays visible.
                fragment.selectDeviceProcess.setVisibility(View.GONE)
                fragment.ticketProcess.setVisibility(View.GONE)
                fragment.confirmProcess.setVisibility(View.VISIBLE)
                fragment.nfcProcess.setVisibility(View.GONE)

                fragment.confirmRouteHeader
                    .setText("${fragment.requireContext().getString(R.string.route)} ${info.routeNumber}")

                fragment.confirmTransportNumberHeader
                    .setText(DeviceUtils.formatCardNumber(info.vehicleNumber))

                fragment.confirmCardNumberDescription
                    .setText(SecureSettings.formatMasked(fragment.cardNumber, false))

                // Only exact single-bit values get their own label; 0 or a combined value such as
                // 3 falls back to ground transport, the same as 2.
                val costText = when (info.vehicleType) {
                    128 -> fragment.getString(R.string.status_electric_bus)
                    64  -> fragment.getString(R.string.status_bus)
                    32  -> fragment.getString(R.string.status_metro)
                    16  -> fragment.getString(R.string.status_trolleybus)
                    8   -> fragment.getString(R.string.status_cable_car)
                    4   -> fragment.getString(R.string.status_monorail)
                    2   -> fragment.getString(R.string.status_ground_transport)
                    1   -> fragment.getString(R.string.status_river_transport)
                    else-> fragment.getString(R.string.status_ground_transport)
                }
                fragment.confirmTransportTypeDescription.setText(costText)

                // The purchase listener gets the confirmed device info, so the purchase acts on
                // the device shown in this panel.
                fragment.confirmButtonPurchase
                    .setOnClickListener(CardActionClickListener(0, fragment, info))

                fragment.confirmButtonResearch
                    .setOnClickListener(ButtonClickListener(fragment, 3))

                return Unit
            }

            else -> {
                // Any non-Unit argument makes this cast throw before onEventReceived runs.
                p1 as Unit
                fragment.onEventReceived()
                return Unit
            }
        }
    }
}
