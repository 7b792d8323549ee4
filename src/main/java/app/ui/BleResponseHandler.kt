/*
 * Handles two-argument callbacks, with the handler picked by kind. The handlers save and show BLE
 * tickets, pass on a chosen payment method, offer to save a new card number, and check the
 * coroutine context of a flow emission. The last branch runs the BLE card session protocol across
 * three stages: authentication, APDU exchange and ticket transfer. Each stage acts only when
 * session.stage matches. The stages share state kept in the CardSession: fragmentBuffer,
 * sessionKey, sessionHash, cardNumber, attempts, sending and ticketFragments. Each stage branch
 * either replies through the client or ends the session with onFailure or onSuccess followed by
 * finishSession.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package app.ui

import android.view.View
import androidx.lifecycle.viewModelScope
import app.session.BleStage
import app.session.BleVCardTicket
import app.session.CardSession
import app.session.CmdFragmentBuffer
import app.session.PacketFormat
import app.session.PacketType
import app.session.finishSession
import app.session.getBleMode
import app.session.nextStep
import app.session.send
import app.session.sendResponse
import app.settings.AutoFitTextTask
import app.settings.DeviceUtils
import app.settings.HexCodec
import app.settings.HexUtils
import app.settings.SecureSettings
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel
import ru.cyvezo.transport.fragment.SaveTicketTask
import ru.cyvezo.transport.virtualcard.ble.DevSettings

// Shared two-argument callback; [kind] selects which handler runs against [receiver].
class BleResponseHandler(
    val receiver: Any?,
    val kind: Int,
) : (Any?, Any?) -> Any? {

    /**
     * Casts p1, p2 and receiver to the types the chosen kind expects, so a caller that passes the
     * wrong types gets a ClassCastException. Every branch returns Unit except kind 5, which
     * returns an Int accumulator.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? { return when (kind) {
        0 -> {
            val fragment = receiver as BleVCardDialogFragment
            val index = p1 as Int
            val ticket = p2 as String
            try {
                // Builds a new ticket from the received index and text, the dialog's card id, the
                // current time and the connected device's service data. A null deviceInfo throws
                // here and is caught below.
                val created = BleVCardTicket(
                    index,
                    fragment.cardId,
                    System.currentTimeMillis(),
                    fragment.deviceInfo!!.serviceData.deviceId,
                    fragment.deviceInfo!!.serviceData.deviceName,
                    fragment.deviceInfo!!.serviceData.deviceAddress,
                    fragment.deviceInfo!!.serviceData.deviceType,
                    ticket,
                )
                val viewModel = fragment.viewModelLazy.value as BleVCardTicketViewModel
                // The save is launched in the view model's scope and is not awaited, so showTicket
                // runs before the save has finished.
                viewModel.viewModelScope.launch(block = SaveTicketTask(viewModel, created, null))
                fragment.showTicket(created)
            } catch (e: Exception) {
                // Any exception, including a missing deviceInfo, shows the save-failed message
                // instead of the ticket.
                fragment.showError(fragment.errorView, fragment.getString(R.string.ble_ticket_save_failed))
            }
            Unit
        }
        1 -> {
            val fragment = receiver as BleVCardTicketInfoFragment
            val index = p1 as Int
            val asciiTicket = p2 as String
            try {
                val ticket = fragment.ticket
                // Copies the stored ticket, replacing only the index and the text.
                val updated = BleVCardTicket(
                    index,
                    ticket.cardId,
                    ticket.timestamp,
                    ticket.deviceId,
                    ticket.deviceName,
                    ticket.deviceAddress,
                    ticket.deviceType,
                    asciiTicket,
                )
                // Empty text means nothing was received, so the ticket is not saved and the user
                // gets the update button back.
                if (asciiTicket.isEmpty()) {
                    fragment.asciiTextViewBody.visibility = View.GONE
                    fragment.updateButtonBody.visibility = View.VISIBLE
                    return Unit
                }
                val viewModel = fragment.viewModelLazy.value as BleVCardTicketViewModel
                viewModel.viewModelScope.launch(block = SaveTicketTask(viewModel, updated, null))
                val textView = fragment.asciiTextView
                // Text made only of whitespace is still saved above but shown as empty, without
                // auto-fitting.
                if (asciiTicket.isBlank()) {
                    textView.text = ""
                } else {
                    textView.text = asciiTicket
                    // Auto-fitting is posted to the view's queue so that it runs after the new
                    // text is laid out.
                    textView.post(AutoFitTextTask(textView, asciiTicket, 0))
                }
                fragment.updateButtonBody.visibility = View.GONE
                fragment.updateMessageBody.visibility = View.GONE
                // The deferred action runs later on the view's queue, while the parent list
                // fragment is told about the update right away on the next line.
                fragment.asciiTextView.post(DeferredViewAction(fragment, 5))
                (fragment.requireParentFragment() as BleVCardTicketsListFragment).onTicketUpdated()
                return Unit
            } catch (e: Exception) {
                // Any failure falls through to showing the update button.
            }
            // Reached only when the try block throws. The ticket text is hidden and the update
            // button is shown, the same as the empty-text case.
            fragment.asciiTextViewBody.visibility = View.GONE
            fragment.updateButtonBody.visibility = View.VISIBLE
            Unit
        }
        2 -> {
            val item = p1 as PaymethodItem
            val index = p2 as Int
            val dialog = receiver as PaymethodDialog
            // The selection callback may be unset, in which case nothing is forwarded, but the
            // dialog is dismissed either way.
            dialog.onPaymethodSelected?.invoke(item, index)
            dialog.dismiss()
            Unit
        }
        3 -> {
            (receiver as RememberFragment).onSlideCompleted(p1 as PaymethodItem, p2 as Int)
            Unit
        }
        4 -> {
            // p1 carries the card's vid and p2 the new virtual card number. Only a masked form of
            // the number appears in the message.
            val cardVid = p1 as String
            val virtualCardNumber = p2 as String
            val kv = receiver as CardBalancePagerAdapter
            kv.context.let { activity ->
                val dialog = PromoDialog(activity)
                dialog.setCancelable(true)
                dialog.setMessage(String.format(activity.getString(R.string.new_cardnumber), SecureSettings.formatMasked(virtualCardNumber, false)))
                // Save hands the adapter, the vid and the dialog to DialogClickListener with code
                // 6. Cancel uses DialogCancelListener with code 8.
                dialog.setPositiveButton(activity.getString(R.string.save), DialogClickListener(kv, 6, cardVid, dialog), null)
                dialog.setNegativeButton(activity.getString(R.string.cancel), DialogCancelListener(dialog, 8), null)
                dialog.show()
            }
            Unit
        }
        5 -> {
            // Acts as one fold step over an emission's context elements: count is the running
            // total, and Int.MIN_VALUE marks a mismatch.
            val count = p1 as Int
            val element = p2 as CoroutineContext.Element
            val key = element.key
            val collectElement = (receiver as SafeCollector<*>).collectContext[key]
            // For elements other than the Job, the emitting context must hold the very same
            // instance as the collecting context. Any difference yields Int.MIN_VALUE, which then
            // propagates because later matches only add one.
            if (key !== Job) {
                return if (element !== collectElement) Int.MIN_VALUE else count + 1
            }
            val collectJob = collectElement as Job?
            // Walk up through scope coroutines to find the job that actually emits.
            var emissionJob: Job? = element as Job
            var emissionParentJob: Job? = null
            while (emissionJob != null) {
                if (emissionJob === collectJob || emissionJob !is ScopeCoroutine<*>) {
                    emissionParentJob = emissionJob
                    break
                }
                emissionJob = emissionJob.parent
            }
            // Emission from any other job, such as one started by launch inside the flow, fails
            // with IllegalStateException.
            if (emissionParentJob !== collectJob) {
                error(
                    "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                        emissionParentJob + ", expected child of " + collectJob +
                        ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                )
            }
            // The Job counts toward the total only when the collecting context has one.
            if (collectJob != null) count + 1 else count
        }
        else -> {
            // p1 names a PacketType constant, and its ordinal picks the stage handler. An unknown
            // name makes valueOf throw.
            val packetType = PacketType.valueOf(p1 as String)
            val data = p2 as ByteArray
            val session = receiver as CardSession
            // While pendingData is set, every incoming packet is ignored.
            if (session.pendingData == null) {
                val client = session.client
                when (packetType.ordinal) {
                    0 -> {
                        // Authentication replies are handled only in the AUTH stage, and
                        // pendingFragments are dropped first.
                        if (session.stage == BleStage.AUTH) {
                            session.pendingFragments = null
                            // A packet needs at least a status byte and one payload byte, so
                            // anything shorter fails the session with code FF.
                            if (data.size < 2) {
                                DevSettings.addLog("Invalid data packet format")
                                session.onFailure("FF")
                                session.finishSession()
                            } else {
                                val status = data[0].toInt() and 0xFF
                                var assembled: ByteArray? = null
                                // In LONG format, only status 0 carries a payload. Any other
                                // status leaves assembled null, which fails the session below.
                                if (session.packetFormat == PacketFormat.LONG && status == 0) {
                                    assembled = data.copyOfRange(1, data.size)
                                } else if (session.packetFormat == PacketFormat.SHORT) {
                                    // In SHORT format, the status byte packs the total count in
                                    // its high nibble and the packet number in its low nibble. For
                                    // example, 0x32 means packet 2 of 3.
                                    val totalPackets = (status shr 4) and 0x0F
                                    val packetNumber = status and 0x0F
                                    // A malformed status drops any partial buffer and waits
                                    // silently for more packets, without failing the session.
                                    if (totalPackets !in 1..15 || packetNumber !in 1..totalPackets) {
                                        session.fragmentBuffer = null
                                        return Unit
                                    }
                                    // A packet announcing a different total starts a fresh buffer,
                                    // discarding the fragments held so far.
                                    if (session.fragmentBuffer == null) {
                                        session.fragmentBuffer = CmdFragmentBuffer(totalPackets)
                                    } else if (session.fragmentBuffer!!.totalPackets != totalPackets) {
                                        session.fragmentBuffer = CmdFragmentBuffer(totalPackets)
                                    }
                                    val payload = data.copyOfRange(1, data.size)
                                    session.fragmentBuffer!!.packets[packetNumber] = payload
                                    // The buffer is keyed by packet number, so a duplicate number
                                    // overwrites its earlier payload and does not count twice
                                    // toward completion.
                                    if (session.fragmentBuffer!!.packets.size != totalPackets) {
                                        return Unit
                                    }
                                    // Payloads are joined in packet-number order whatever order
                                    // they arrived in. For example, packets 2 then 1 join as
                                    // payload 1 followed by payload 2.
                                    assembled = session.fragmentBuffer!!.packets.toSortedMap().values
                                        .flatMap { it.asList() }
                                        .toByteArray()
                                    session.fragmentBuffer = null
                                }
                                val response = assembled
                                if (response == null || response.isEmpty()) {
                                    DevSettings.addLog("Invalid data packet format")
                                    session.onFailure("FF")
                                    session.finishSession()
                                    return Unit
                                }
                                // The first byte of the assembled response is the result code. 0
                                // advances, 2 carries a device challenge, 254 fails with FE, and
                                // anything else fails with FF.
                                val errorCode = response[0].toInt() and 0xFF
                                when (errorCode) {
                                    0 -> {
                                        // In BLE mode 1, success is accepted only once a session
                                        // key has been derived through the code 2 exchange.
                                        if (DevSettings.getBleMode() == 1 && session.sessionKey == null) {
                                            session.onFailure("FF")
                                            session.finishSession()
                                        } else {
                                            session.nextStep()
                                        }
                                    }
                                    2 -> {
                                        // Needs 49 bytes: the code byte, 32 bytes of device random
                                        // and 16 bytes of device signature.
                                        if (response.size < 49) {
                                            DevSettings.addLog("Invalid data packet format")
                                            session.onFailure("FF")
                                            session.finishSession()
                                            return Unit
                                        }
                                        val deviceRandom = response.copyOfRange(1, 33)
                                        val deviceSign = response.copyOfRange(33, 49)
                                        // The identity prefix is the device's 4-byte big-endian id
                                        // followed by the bytes decoded from this phone's hex
                                        // device id.
                                        val deviceDeviceId = ByteBuffer.allocate(4).putInt(client.deviceInfo!!.serviceData.deviceId).array()
                                            .plus(HexCodec.hexToBytes(DeviceUtils.getDeviceId()))
                                        // The expected device signature is the first 16 bytes of
                                        // SHA-256 over the identity, then sessionHash, then the
                                        // device random. sessionHash must already be set.
                                        val deviceDataBase = deviceDeviceId + session.sessionHash!! + deviceRandom
                                        val deviceDigest = MessageDigest.getInstance("SHA-256", "SC")
                                        deviceDigest.update(deviceDataBase)
                                        val deviceHash = deviceDigest.digest()
                                        if (deviceSign.contentEquals(deviceHash.copyOfRange(0, 16))) {
                                            // The full 32-byte digest becomes the session key used
                                            // by encrypt and decrypt.
                                            session.sessionKey = deviceHash
                                            val sessionDeviceId = ByteBuffer.allocate(4).putInt(client.deviceInfo!!.serviceData.deviceId).array()
                                                .plus(HexCodec.hexToBytes(DeviceUtils.getDeviceId()))
                                            // The reply hashes the same parts with the random and
                                            // sessionHash swapped, so it differs from the device's
                                            // signature.
                                            val sessionDataBase = sessionDeviceId + deviceRandom + session.sessionHash!!
                                            val sessionAuthDigest = MessageDigest.getInstance("SHA-256", "SC")
                                            sessionAuthDigest.update(sessionDataBase)
                                            val sessionAuthHash = sessionAuthDigest.digest()
                                            val sessionAuthSign = sessionAuthHash.copyOfRange(0, 16)
                                            when (session.packetFormat) {
                                                // The reply is two header bytes plus the 16-byte
                                                // signature. The only difference between formats is
                                                // the first header byte, 0x00 for LONG and 0x11 for
                                                // SHORT.
                                                PacketFormat.LONG -> client.send(byteArrayOf(0x00, 0x03) + sessionAuthSign)
                                                PacketFormat.SHORT -> client.send(byteArrayOf(0x11, 0x03) + sessionAuthSign)
                                            }
                                        } else {
                                            when (session.packetFormat) {
                                                // On a signature mismatch, a fixed two-byte frame in
                                                // the session's format is sent before the session
                                                // fails with FF.
                                                PacketFormat.LONG -> client.send(HexCodec.hexToBytes("0080"))
                                                PacketFormat.SHORT -> client.send(HexCodec.hexToBytes("1180"))
                                            }
                                            session.onFailure("FF")
                                            session.finishSession()
                                        }
                                    }
                                    // Code 254 is the only result reported as FE.
                                    254 -> { session.onFailure("FE"); session.finishSession() }
                                    else -> { session.onFailure("FF"); session.finishSession() }
                                }
                            }
                        }
                    }
                    1 -> {
                        // APDU packets are handled only in the APDU stage.
                        if (session.stage == BleStage.APDU) {
                            session.pendingFragments = null
                            if (data.size < 2) {
                                session.fragmentBuffer = null
                                DevSettings.addLog("Invalid data packet format")
                                session.onFailure("FF")
                                session.finishSession()
                            } else {
                                val status = data[0].toInt() and 0xFF
                                when {
                                    // In LONG format, status 0 frames are told apart by length
                                    // alone.
                                    session.packetFormat == PacketFormat.LONG && status == 0 -> {
                                        session.fragmentBuffer = null
                                        // A two-byte frame reports a failure whose code is the
                                        // second byte in hex.
                                        if (data.size == 2) {
                                            session.onFailure(HexUtils.byteToHex(data[1]))
                                            session.finishSession()
                                        } else if (data.size == 4 && (data[1].toInt() and 0xFF) == 0) {
                                            session.cardNumber = data.copyOfRange(2, 4)
                                            session.onCardReady(CardSession.readShort(session.cardNumber!!))
                                            session.nextStep()
                                        } else {
                                            // Any other length is one whole command. It is
                                            // decrypted in BLE mode 1, answered by the APDU
                                            // worker, and encrypted again before being sent.
                                            val apdu = if (DevSettings.getBleMode() == 1) {
                                                session.decrypt(data.copyOfRange(1, data.size))
                                            } else {
                                                data.copyOfRange(1, data.size)
                                            }
                                            val result = session.apduWorker.processAPDU(apdu, 1)
                                            val encrypted = if (DevSettings.getBleMode() == 1) {
                                                session.encrypt(result)
                                            } else {
                                                result
                                            }
                                            // LONG replies are a 0x00 status byte followed by the
                                            // worker's response.
                                            client.send(byteArrayOf(0x00) + encrypted)
                                        }
                                    }
                                    session.packetFormat == PacketFormat.SHORT -> {
                                        // In SHORT format, status 0x11 marks the single-packet
                                        // failure and card-number frames. Every other status is a
                                        // fragment header.
                                        if (data.size == 2 && status == 0x11) {
                                            session.onFailure(HexUtils.byteToHex(data[1]))
                                            session.finishSession()
                                        } else if (data.size == 4 && status == 0x11 && (data[1].toInt() and 0xFF) == 0) {
                                            session.cardNumber = data.copyOfRange(2, 4)
                                            session.onCardReady(CardSession.readShort(session.cardNumber!!))
                                            session.nextStep()
                                        } else {
                                            // Fragments use the same nibble layout and buffering
                                            // rules as in authentication, but here the whole
                                            // joined command is decrypted.
                                            val totalPackets = (status shr 4) and 0x0F
                                            val packetNumber = status and 0x0F
                                            if (totalPackets !in 1..15 || packetNumber !in 1..totalPackets) {
                                                session.fragmentBuffer = null
                                                return Unit
                                            }
                                            if (session.fragmentBuffer == null) {
                                                session.fragmentBuffer = CmdFragmentBuffer(totalPackets)
                                            } else if (session.fragmentBuffer!!.totalPackets != totalPackets) {
                                                session.fragmentBuffer = CmdFragmentBuffer(totalPackets)
                                            }
                                            val payload = data.copyOfRange(1, data.size)
                                            session.fragmentBuffer!!.packets[packetNumber] = payload
                                            if (session.fragmentBuffer!!.packets.size == totalPackets) {
                                                val combined = session.fragmentBuffer!!.packets.toSortedMap().values
                                                    .flatMap { it.asList() }
                                                    .toByteArray()
                                                val apdu = if (DevSettings.getBleMode() == 1) {
                                                    session.decrypt(combined)
                                                } else {
                                                    combined
                                                }
                                                session.fragmentBuffer = null
                                                val result = session.apduWorker.processAPDU(apdu, 1)
                                                val encrypted = if (DevSettings.getBleMode() == 1) {
                                                    session.encrypt(result)
                                                } else {
                                                    result
                                                }
                                                // sendResponse takes care of framing the reply for
                                                // the SHORT format.
                                                session.sendResponse(encrypted)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    2 -> {
                        // Ticket packets are handled only in the TICKET stage. The first reply
                        // after a send is treated as a header, and later replies are treated as
                        // fragments.
                        if (session.stage == BleStage.TICKET) {
                            val fragments = session.ticketFragments
                            if (session.sending) {
                                session.attempts = 0
                                session.sending = false
                                fragments.clear()
                                // A header starting with 0 stores its second byte in attempts as
                                // the number of fragments to expect, then sends a single zero byte
                                // to request them. Any other header ends the session with an empty
                                // ticket.
                                if (data.size >= 2 && data[0].toInt() == 0) {
                                    session.attempts = data[1].toInt()
                                    client.send(HexCodec.hexToBytes("00"))
                                } else {
                                    session.onSuccess(CardSession.readShort(session.cardNumber!!), "")
                                    session.finishSession()
                                }
                            } else {
                                // With no fragments expected, the session succeeds with an empty
                                // ticket and the card number is cleared.
                                if (session.attempts == 0) {
                                    session.onSuccess(CardSession.readShort(session.cardNumber!!), "")
                                    session.cardNumber = null
                                    session.finishSession()
                                } else {
                                    try {
                                        // Fragments are keyed by their first byte, and a repeated
                                        // key replaces the earlier fragment.
                                        fragments[data[0].toInt()] = data.copyOfRange(1, data.size)
                                        val expected = session.attempts
                                        if (fragments.size == expected) {
                                            var combined: ByteArray? = null
                                            // Joins fragments 1 through expected in order. If any
                                            // key in that range is missing, the !! throws and the
                                            // catch below ends the session with an empty ticket.
                                            for (i in 1..expected) {
                                                combined = if (combined == null) fragments[i]!! else combined + fragments[i]!!
                                            }
                                            session.sending = false
                                            if (DevSettings.getBleMode() == 1) {
                                                combined = session.decrypt(combined!!)
                                            }
                                            fragments.clear()
                                            // The joined ticket, decrypted in mode 1, is decoded
                                            // as UTF-8 and reported with the card number.
                                            session.onSuccess(CardSession.readShort(session.cardNumber!!), String(combined!!, StandardCharsets.UTF_8))
                                            session.cardNumber = null
                                            session.finishSession()
                                        }
                                    } catch (e: Exception) {
                                        // Any failure while collecting or decoding still reports
                                        // success, but with an empty ticket.
                                        session.onSuccess(CardSession.readShort(session.cardNumber!!), "")
                                        session.cardNumber = null
                                        session.finishSession()
                                    }
                                }
                            }
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            Unit
        }
    }
}
}
