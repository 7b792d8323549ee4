/*
 * Handles two kinds of client event for a CardSession, chosen by the mode given at construction.
 * Mode 0 handles errors: it marks the session disconnected and lets notifyResult report success or
 * failure. Any other mode treats the argument as the stage that just started. It resets the
 * session state that stage depends on, then writes the stage's opening request through the client.
 */
package app.session

import app.settings.HexCodec
import app.settings.hexToBytes
import app.settings.toUtf8Bytes
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

class ClientCallback(private val session: CardSession, private val mode: Int) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (mode) {
            0 -> {
                session.disconnected = true
                session.notifyResult()
            }
            else -> {
                // Any argument other than a BleStage or null makes this cast throw
                // ClassCastException. commandType is cleared because the requested stage has now
                // started.
                arg as BleStage?
                session.commandType = null
                when (arg) {
                    // AUTH clears all session state, including the key, so nothing from an earlier
                    // run carries over.
                    BleStage.AUTH -> {
                        session.cardNumber = null
                        session.sending = false
                        session.stage = BleStage.AUTH
                        session.packetFormat = session.client.packetFormat
                        session.fragmentBuffer = null
                        session.pendingData = null
                        session.sessionKey = null
                        if (DevSettings.bleMode == 1) {
                            // In mode 1 the seed is the non-negative hash code of a random
                            // number's decimal text, encoded as UTF-8. The request is 0x01, then
                            // the 32-byte SHA-256 of that seed, then the first 8 bytes of SHA-256
                            // over the device's 4-byte big-endian service-data id: 41 bytes in
                            // all.
                            val tmp = SecureRandom().nextInt(Int.MAX_VALUE)
                            var hashCode = tmp.toString().hashCode()
                            hashCode = hashCode and 0x7fffffff
                            val hashCodeStr = hashCode.toString()
                            val seed = hashCodeStr.toUtf8Bytes()
                            val sesH = MessageDigest.getInstance("SHA-256", "SC")
                            sesH.update(seed)
                            session.sessionHash = sesH.digest()
                            val toSend = byteArrayOf(0x01) + session.sessionHash!!
                            val idBuf = ByteBuffer.allocate(4)
                            // deviceInfo must be set, as connect does before connecting, or this
                            // throws.
                            idBuf.putInt(session.client.deviceInfo!!.serviceData.id)
                            val idBa = idBuf.array()
                            val hashD = MessageDigest.getInstance("SHA-256", "SC")
                            hashD.update(idBa)
                            val hash = hashD.digest()
                            val hashL = hash.copyOfRange(0, 8)
                            val toSend1 = toSend + hashL
                            // LONG sends the 41 bytes through sendData as three fragments of 19,
                            // 19 and 3 bytes; SHORT prefixes 0x00 and writes all 42 bytes at once.
                            when (session.packetFormat) {
                                PacketFormat.LONG -> session.sendData(toSend1)
                                PacketFormat.SHORT -> {
                                    val ti = byteArrayOf(0x00) + toSend1
                                    session.client.writeForStage(ti)
                                }
                            }
                        } else {
                            // Outside mode 1 the request is a single zero byte, framed with the
                            // 0x11 single-packet header in LONG format or the 0x00 prefix in SHORT
                            // format.
                            when (session.packetFormat) {
                                PacketFormat.LONG -> {
                                    session.client.writeForStage("1100".hexToBytes())
                                }
                                PacketFormat.SHORT -> {
                                    session.client.writeForStage("0000".hexToBytes())
                                }
                            }
                        }
                    }
                    BleStage.APDU -> {
                        session.cardNumber = null
                        session.sending = false
                        session.fragmentBuffer = null
                        session.pendingData = null
                        // This flag is process-wide and is reset before the APDU exchange begins.
                        App.apduCompleted = false
                        session.stage = BleStage.APDU
                        session.packetFormat = session.client.packetFormat

                        // Uses the same two-byte opening request as AUTH outside mode 1.
                        when (session.packetFormat) {
                            PacketFormat.LONG -> session.client.writeForStage("1100".hexToBytes())
                            PacketFormat.SHORT -> session.client.writeForStage("0000".hexToBytes())
                        }
                    }
                    BleStage.TICKET -> {
                        session.sending = false
                        session.pendingFragments?.clear()
                        // A card number already set on the session is reused. Otherwise the card
                        // id supplies it as two big-endian bytes, 300 giving 0x01 0x2C, with bits
                        // above 16 dropped. With neither, the session fails with FF and closes.
                        if (session.cardNumber == null) {
                            val intCardNumber = session.cardId
                            if (intCardNumber != null) {
                                session.cardNumber = byteArrayOf(((intCardNumber shr 8) and 0xFF).toByte(), (intCardNumber and 0xFF).toByte())
                            } else {
                                session.onFailure("FF")
                                session.close()
                                return
                            }
                        }
                        session.stage = BleStage.TICKET
                        val vuid = session.apduWorker.getVUID()

                        // The ticket request needs exactly 10 UID bytes; any other length fails
                        // the session and closes it.
                        if (vuid.size != 10) {
                            DevSettings.addLog("Get card UID error, value: ${HexCodec.toHex(vuid)}")
                            session.onFailure("FF")
                            session.close()
                            return
                        }
                        // The announced buffer size is the MTU minus 4 below 64, and minus 6 from
                        // 64 up: MTU 23 gives 19 and MTU 185 gives 179. An MTU still at 0 gives
                        // -4, sent as 0xFF 0xFC.
                        val bufSize = if (session.client.mtu < 64) session.client.mtu - 4 else session.client.mtu - 6
                        session.sending = true
                        // The 14-byte request, made of UID, card number and buffer size, is
                        // written as one packet whatever the packet format.
                        val toSend = vuid + session.cardNumber!!
                        val bufSz = byteArrayOf(((bufSize shr 8) and 0xFF).toByte(), (bufSize and 0xFF).toByte())
                        val tmpArrToSend = toSend + bufSz
                        session.client.writeForStage(tmpArrToSend)
                    }
                    null -> return
                }
            }
        }
    }
}
