package ru.cyvezo.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf

/**
 * A stand-in for a Bluetooth (BLE) validator for the steps driver's `ble validator` verb; no real
 * terminal. Through Robolectric's Bluetooth shadows it advertises as a validator (the service data the
 * app's scanner reads: active, number, route and vehicle ids, type), accepts the app's GATT connection
 * with the session's service (auth, APDU and ticket characteristics), and plays the validator's side of
 * the card session: the encrypted AUTH (its random and signature over the phone's id and the session
 * hash), the APDU stage (one payment's CIPURSE exchange, from the card keys the backend issued, as
 * [ValidatorStandIn] computes them), and the TICKET stage (a ticket text it makes for the trip, sent in
 * fragments). It prints each step as `== ble: ...`.
 */
class BleValidatorStandIn(private val context: Context, backend: String, private val number: Int, private val route: String, private val vehicle: String) {
    private val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val address = "00:11:22:33:%02X:%02X".format(number shr 8 and 0xFF, number and 0xFF)
    private val serviceUuid = UUID.fromString(context.getString(R.string.ble_service_uuid))
    private val authUuid = UUID.fromString(context.getString(R.string.ble_auth_char_uuid))
    private val apduUuid = UUID.fromString(context.getString(R.string.ble_apdu_char_uuid))
    private val ticketUuid = UUID.fromString(context.getString(R.string.ble_ticket_char_uuid))
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val card = ValidatorStandIn(backend)

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val fragments = HashMap<Int, ByteArray>()
    private var sessionHash: ByteArray? = null
    private var random: ByteArray? = null
    private var sessionKey: ByteArray? = null
    private var authenticated = false
    private var commands = ArrayDeque<String>()
    private var command: ByteArray? = null
    private var ticket: ByteArray? = null
    var tickets = 0

    private var advertisement: ScanResult? = null

    /** The validator comes in range: from now on it advertises (advertise) and accepts a connection. */
    fun inRange(serviceDataUuid: UUID) {
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { connected(it) }
        val data = byteArrayOf(0x01) + ByteBuffer.allocate(4).putInt(number).array() + ValidatorStandIn.bytes(route) +
            ValidatorStandIn.bytes(vehicle) + byteArrayOf(0x03)
        val uuid16 = byteArrayOf(serviceDataUuid.mostSignificantBits.shr(32).toByte(), serviceDataUuid.mostSignificantBits.shr(40).toByte())
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03) + uuid16 + byteArrayOf((3 + data.size).toByte(), 0x16) + uuid16 + data
        advertisement = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -50, System.nanoTime())
        println("== ble: validator $number (route $route, vehicle $vehicle) advertises at $address")
    }

    /** One advertising interval: each of the app's running scans whose filters match gets the advertisement. */
    fun advertise() {
        val result = advertisement ?: return
        val scanner = shadowOf(adapter.bluetoothLeScanner ?: return)
        for (scan in scanner.activeScans.toList()) {
            if (scan !in scanner.activeScans) continue
            if (scan.scanCallback() != null && scan.scanFilters().let { f -> f.isNullOrEmpty() || f.any { it.matches(result) } }) {
                scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** The app's GATT client connected: the service is offered, the link comes up, and the app's events pass through here. */
    private fun connected(gatt: BluetoothGatt) {
        this.gatt = gatt
        fragments.clear()
        sessionHash = null
        authenticated = false
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (uuid in listOf(authUuid, apduUuid, ticketUuid)) {
            val characteristic = BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            characteristic.addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
            service.addCharacteristic(characteristic)
        }
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        val appCallback = shadow.gattCallback
        app = appCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = appCallback.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) = appCallback.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt?, d: BluetoothGattDescriptor?, status: Int) = appCallback.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) {
                appCallback.onCharacteristicWrite(g, c, status)
                @Suppress("DEPRECATION") val value = c?.value ?: return
                received(c.uuid, value.copyOf())
            }
        })
        Handler(Looper.getMainLooper()).post {
            shadow.notifyConnection(address)
            println("== ble: the phone connected")
        }
    }

    private fun notify(uuid: UUID, value: ByteArray) {
        val characteristic = gatt!!.getService(serviceUuid).getCharacteristic(uuid)
        Handler(Looper.getMainLooper()).post { app!!.onCharacteristicChanged(gatt!!, characteristic, value) }
    }

    /**
     * A message the phone wrote, taken by the session's stage (the phone writes the AUTH stage to the APDU
     * characteristic and the APDU stage to the AUTH one): the hello comes in fragments (count and number in
     * the first byte), put together first.
     */
    private fun received(uuid: UUID, value: ByteArray) {
        if (uuid == ticketUuid) return ticketRequest(value)
        if (authenticated) return apdu(value)
        if (sessionHash != null) return confirm(value)
        val header = value[0].toInt() and 0xFF
        val total = header shr 4
        if (total !in 1..15 || (header and 0x0F) !in 1..total) return
        fragments[header and 0x0F] = value.copyOfRange(1, value.size)
        if (fragments.size < total) return
        val message = (1..total).flatMap { fragments[it]!!.asList() }.toByteArray()
        fragments.clear()
        hello(message)
    }

    /** AUTH: 01, the session hash and the first bytes of SHA-256 of this validator's number; answered with 02, a random and its signature. */
    private fun hello(message: ByteArray) {
        val id = ByteBuffer.allocate(4).putInt(number).array()
        if (message[0].toInt() != 1 || !message.copyOfRange(33, 41).contentEquals(sha256(id).copyOfRange(0, 8))) {
            println("== ble: AUTH refused")
            return notify(authUuid, byteArrayOf(0x00, 0xFF.toByte()))
        }
        val hash = message.copyOfRange(1, 33)
        sessionHash = hash
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        random = bytes
        val key = sha256(id + phoneId() + hash + bytes)
        sessionKey = key
        println("== ble: AUTH hello, answered with the validator's random")
        notify(authUuid, byteArrayOf(0x00, 0x02) + bytes + key.copyOfRange(0, 16))
    }

    /** AUTH: 00 03 and the phone's signature over the validator's random; a good one ends AUTH (00 00). */
    private fun confirm(value: ByteArray) {
        val id = ByteBuffer.allocate(4).putInt(number).array()
        val expected = sha256(id + phoneId() + random!! + sessionHash!!).copyOfRange(0, 16)
        if (value.size == 18 && value[1].toInt() == 3 && value.copyOfRange(2, 18).contentEquals(expected)) {
            println("== ble: AUTH the phone's signature valid")
            authenticated = true
            notify(authUuid, byteArrayOf(0x00, 0x00))
        } else {
            println("== ble: AUTH the phone's signature WRONG")
            notify(authUuid, byteArrayOf(0x00, 0xFF.toByte()))
        }
    }

    /** APDU: the phone's start (11 00) gets the first command; each answer the next, until FINISH, then the ticket's number (00 00 NN NN). */
    private fun apdu(value: ByteArray) {
        if (value.contentEquals(byteArrayOf(0x11, 0x00))) {
            commands = ArrayDeque(PAYMENT)
        } else {
            val answer = crypt(Cipher.DECRYPT_MODE, value.copyOfRange(1, value.size))
            val sent = command!!
            println("== ble: APDU ${ValidatorStandIn.hex(sent)} -> ${ValidatorStandIn.hex(answer)}")
            card.answer(sent, answer)?.let { println("== ble: validator: $it") }
            if (!ValidatorStandIn.hex(answer).endsWith("9000")) {
                commands.clear()
                return notify(apduUuid, byteArrayOf(0x00, answer[answer.size - 1]))
            }
        }
        val next = commands.removeFirstOrNull()
        if (next == null) {
            tickets++
            return notify(apduUuid, byteArrayOf(0x00, 0x00, (tickets shr 8).toByte(), tickets.toByte()))
        }
        command = card.command(next)
        notify(apduUuid, byteArrayOf(0x00) + crypt(Cipher.ENCRYPT_MODE, command!!))
    }

    /** TICKET: the phone's VUID, ticket number and buffer size get the fragment count; its 00 the ticket's text, encrypted, in fragments. */
    private fun ticketRequest(value: ByteArray) {
        if (value.size >= 14) {
            val text = "Ticket ${tickets} · route $route · vehicle $vehicle · card ${ValidatorStandIn.hex(value.copyOfRange(0, 10))}"
            val sealed = crypt(Cipher.ENCRYPT_MODE, text.toByteArray())
            ticket = sealed
            val parts = sealed.toList().chunked(100)
            println("== ble: TICKET \"$text\" in ${parts.size} fragments")
            notify(ticketUuid, byteArrayOf(0x00, parts.size.toByte()))
        } else {
            ticket!!.toList().chunked(100).forEachIndexed { i, part -> notify(ticketUuid, byteArrayOf((i + 1).toByte()) + part.toByteArray()) }
        }
    }

    /** AES-GCM under the session key, its IV the first 12 bytes of SHA-256 of the key, as the session's messages are sealed. */
    private fun crypt(mode: Int, data: ByteArray): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(mode, SecretKeySpec(sessionKey!!, "AES"), GCMParameterSpec(128, sha256(sessionKey!!).copyOfRange(0, 12)))
        doFinal(data)
    }

    /** The phone's id as the operator registered it (ANDROID_ID, hex). */
    private fun phoneId() = ValidatorStandIn.bytes(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    companion object {
        /** One payment's exchange, as the NFC validator of hce.steps runs it. */
        val PAYMENT = listOf(
            "00A4040007A0000005070100", "00A40000023F00", "00840000160102030405060708090A0B0C0D0E0F10111213141516",
            "0082000020{CT}", "04B08200010000", "04B2011C010000",
            "04D6820021005452495000000000000000000000000000000000000000000000000000000000", "807E000000",
        )
    }
}
