/*
 * Drives one card exchange over a BleClient and reports the resulting card number through
 * onSuccess or onFailure. When built, it installs its own handlers on the client. It then steps
 * through the AUTH, APDU and TICKET stages: start picks the next stage from stage, which the
 * stage-changed handler sets, while commandType records the stage last requested. Outgoing data
 * goes through sendData, which either writes one framed packet or queues fragments that
 * sendNextFragment writes one per call. encrypt and decrypt both depend on sessionKey being set
 * first.
 */
package app.session

import app.ui.BleResponseHandler
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorker
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CardSession(
    val client: BleClient,
    val apduWorker: VirtualCipurseAPDUWorker,
    val cardId: Int?
) {
    // --- Состояние сессии ---
    var sessionKey: ByteArray? = null
    /**
     * SHA-256 digest sent in the AUTH request when DevSettings.bleMode is 1.
     */
    var sessionHash: ByteArray? = null
    /**
     * Two big-endian bytes, decoded by notifyResult through readShort.
     */
    var cardNumber: ByteArray? = null
    var attempts = 0
    /**
     * Set to true once the ticket request is written, and reset to false when any stage starts.
     */
    var sending: Boolean = false
    var pendingFragments: HashMap<Int, ByteArray>? = HashMap()

    /** The ticket stage's fragments, by their index. */
    val ticketFragments = HashMap<Int, ByteArray>()
    /**
     * Set to null when AUTH or APDU starts.
     */
    var fragmentBuffer: CmdFragmentBuffer? = null
    var stage: BleStage? = null
    var commandType: BleStage? = null
    var disconnected = false
    /**
     * Fragmented send in progress, or null when nothing is queued.
     */
    var pendingData: PendingShortFormatData? = null
    /**
     * Copied from the client when AUTH or APDU starts.
     */
    var packetFormat: PacketFormat = PacketFormat.SHORT

    companion object {
        /**
         * Reads the first two bytes as an unsigned big-endian value: 0x01 0x02 gives 258. Arrays
         * shorter than two bytes throw.
         */
        fun readShort(bA: ByteArray): Int {
            val b1 = bA[0].toInt() and 0xFF
            val b2 = bA[1].toInt() and 0xFF
            return (b1 shl 8) or b2
        }
    }

    // --- Callbacks ---
    var onCardReady: (Int) -> Unit = {}
    var onSuccess: (Any?, String) -> Any? = { _, _ -> }
    var onFailure: (String) -> Unit = {}
    var onComplete: () -> Unit = {}

    /**
     * Assigning these replaces the client's previous handlers, so only the session built most
     * recently on a client receives its events. Errors go to ClientCallback mode 0 and stage
     * changes to mode 1, while connect failures and disconnects are ignored.
     */
    init {
        // Подписка на события от BleClient
        client.onConnected = ClientEventCallback(this, 2)
        client.onConnectFailed = {}
        client.onWriteDone = ClientEventCallback(this, 3)
        client.onStageChanged = ClientCallback(this, 1)
        client.onResponse = BleResponseHandler(this, 6)
        client.onDisconnected = {}
        client.onReady = ClientEventCallback(this, 0)
        client.onError = ClientCallback(this, 0)
        client.onNotify = ClientEventCallback(this, 1)
    }

    // === Внутренние функции ===
    fun notifyResult() {
        val cn = cardId  // читаем ту Int, который пришел в конструкторе
        // A card id given at construction always wins. Otherwise success needs the TICKET stage
        // and a card number, which is decoded and then cleared so it is reported only once. Any
        // other case fails with FF, for example an error during AUTH when there is no card id.
        if ((stage == BleStage.TICKET && cardNumber != null) || cn != null) {
            if (cn != null) {
                onSuccess(cn, "")
            } else {
                onSuccess(readShort(cardNumber!!), "")
                cardNumber = null
            }
        } else {
            onFailure("FF")
        }
    }

    /**
     * Encrypts with AES-GCM using sessionKey as the key. The 12-byte nonce is the first 12 bytes
     * of SHA-256 over the key, so decrypt derives the same nonce without it being sent. A null
     * sessionKey throws NullPointerException, and both methods use the provider registered as SC.
     */
    fun encrypt(data: ByteArray): ByteArray {
        val k = sessionKey!!
        val hash = MessageDigest.getInstance("SHA-256", "SC")
        hash.update(k)
        val iv = hash.digest().copyOfRange(0, 12)
        val ci = Cipher.getInstance("AES/GCM/NoPadding", "SC")
        val secretKeySpec = SecretKeySpec(k, "AES")
        val gcmIv = IvParameterSpec(iv)
        ci.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmIv)
        return ci.doFinal(data)
    }

    /**
     * Mirrors encrypt with the same key-derived nonce; doFinal throws when the GCM tag does not
     * verify, for example for data sealed under another key.
     */
    fun decrypt(data: ByteArray): ByteArray {
        val k = sessionKey!!
        val hash = MessageDigest.getInstance("SHA-256", "SC")
        hash.update(k)
        val iv = hash.digest().copyOfRange(0, 12)
        val ci = Cipher.getInstance("AES/GCM/NoPadding", "SC")
        val secretKeySpec = SecretKeySpec(k, "AES")
        val gcmIv = IvParameterSpec(iv)
        ci.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmIv)
        return ci.doFinal(data)
    }

    /**
     * Marks the session disconnected before tearing down the link, so handlers that run afterwards
     * see the flag; failures are swallowed.
     */
    fun close() {
        try {
            disconnected = true
            client.disconnect()
        } catch (e: Exception) {
        }
    }

    /**
     * Advances from the stage last confirmed by the stage-changed handler. With a card id the path
     * is null, AUTH, TICKET, skipping APDU; without one it is null, AUTH, APDU, TICKET. onComplete
     * fires only when leaving AUTH, and a call made in TICKET does nothing.
     */
    fun start() {
        val client = client

        when (stage) {
            null -> {
                commandType = BleStage.AUTH
                client.startStage(BleStage.AUTH)
            }

            BleStage.AUTH -> {
                onComplete()
                if (cardId == null) {
                    commandType = BleStage.APDU
                    client.startStage(BleStage.APDU)
                } else {
                    commandType = BleStage.TICKET
                    client.startStage(BleStage.TICKET)
                }
            }

            BleStage.APDU -> {
                commandType = BleStage.TICKET
                client.startStage(BleStage.TICKET)
            }

            BleStage.TICKET -> {
                return
            }
        }
    }

    fun sendData(data: ByteArray) {
        val totalToSend = data.size
        // Data under 20 bytes goes out as a single packet behind 0x11, which is the header for
        // packet 1 of 1, so each packet stays within 20 bytes.
        if (totalToSend < 20) {
            val ba = byteArrayOf(0x11) + data
            client.writeForStage(ba)
        } else {
            // Longer data is split into 19-byte chunks, and only the first is written here: 45
            // bytes gives (45+18)/19 = 3 packets of 19, 19 and 7 bytes.
            val fullPacketCount = (totalToSend + 18) / 19
            // Copied so that later changes by the caller cannot alter queued fragments.
            pendingData = PendingShortFormatData(fullPacketCount, data.copyOf())
            sendNextFragment()
        }
    }

    fun sendNextFragment() {
        // Writes one fragment per call and advances the offset and packet number, so it must be
        // called again for each following fragment. The call after the last fragment clears
        // pendingData.
        val data = pendingData ?: return

        // Проверяем, не закончились ли пакеты
        if (data.nextPacketNumber > data.totalPackets) {
            pendingData = null  // очищаем состояние
            return
        }

        // Формируем байт заголовка
        // биты 0-3 = текущий номер пакета, биты 4-7 = всего пакетов
        val packetNum = data.nextPacketNumber
        val totalPackets = data.totalPackets
        // Each count keeps only its low four bits, so the header can tell at most 15 packets
        // apart. Packet 2 of 3 gives (3 shl 4) or 2 = 0x32.
        val headerByte = (totalPackets and 0x0F shl 4) or (packetNum and 0x0F)

        val remaining = data.data.size - data.currentOffset
        // The last chunk carries whatever remains, 7 bytes in the 45-byte case.
        val chunkSize = minOf(19, remaining)

        // Создаем пакет: заголовок + данные
        val packet = ByteArray(1 + chunkSize)
        packet[0] = headerByte.toByte()
        data.data.copyInto(
            destination = packet,
            destinationOffset = 1,
            startIndex = data.currentOffset,
            endIndex = data.currentOffset + chunkSize
        )

        client.writeForStage(packet)

        // Обновляем состояние
        data.currentOffset += chunkSize
        data.nextPacketNumber++
    }
}
