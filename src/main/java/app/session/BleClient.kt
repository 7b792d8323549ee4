/*
 * Wraps one Android BLE GATT connection and the three characteristics used for the auth, APDU and
 * ticket stages. connect tears down any earlier link, clears per-connection state and starts an
 * asynchronous connectGatt whose events go to gattCallback. startStage then records the current
 * stage, arms a per-stage timeout on the main looper and reports the change through
 * onStageChanged. writeForStage sends bytes to the characteristic of the current stage, so a stage
 * must be started before data is written. Results and failures leave through the assignable
 * callback properties, which CardSession replaces with its own handlers.
 */
package app.session

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.settings.AppLogger
import app.settings.HexCodec
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import java.util.UUID

class BleClient(val context: Context) {

    // --- Внутреннее состояние ---
    var gatt: BluetoothGatt? = null
    /**
     * Write targets picked by writeForStage; reset sets them back to null.
     */
    var apduCharacteristic: BluetoothGattCharacteristic? = null
    var authCharacteristic: BluetoothGattCharacteristic? = null
    var ticketCharacteristic: BluetoothGattCharacteristic? = null
    var deviceInfo: BleDeviceInfo? = null
    /**
     * Stage last started through startStage; connect sets it to null, and while it is null
     * writeForStage does nothing.
     */
    var currentStage: BleStage? = null
    /**
     * Reset to SHORT by connect; CardSession copies it when AUTH or APDU starts and picks the
     * opening request from it.
     */
    var packetFormat: PacketFormat = PacketFormat.SHORT
    /**
     * Set to 0 by connect; the ticket stage derives the buffer size it announces from this value.
     */
    var mtu: Int = 0
    /**
     * reset cancels everything queued on this handler before dropping it.
     */
    var mainHandler: Handler? = null
    /**
     * Holds at most one pending stage timeout, because startStage cancels the old one before
     * posting a new one.
     */
    var stageTimeoutHandler: Handler? = null
    var retryCount: Int = 0
    val maxRetries = 3
    // Client Characteristic Configuration Descriptor
    val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    // UUID
    val serviceUuid = UUID.fromString(App.appContext.getString(R.string.ble_service_uuid))
    /**
     * These UUIDs, like serviceUuid, are read from string resources when the client is built, and
     * a malformed value makes UUID.fromString throw. writeCharacteristic matches against them to
     * decide what to log.
     */
    val authUuid = UUID.fromString(App.appContext.getString(R.string.ble_auth_char_uuid))
    val apduUuid = UUID.fromString(App.appContext.getString(R.string.ble_apdu_char_uuid))
    val ticketUuid = UUID.fromString(App.appContext.getString(R.string.ble_ticket_char_uuid))

    // Callbacks
    var onConnected: () -> Unit = {}
    /**
     * Defaults are no-ops, so events fire harmlessly until a session assigns its own handlers.
     * Each property holds a single handler, and assigning one replaces the previous handler.
     */
    var onDisconnected: () -> Unit = {}
    var onReady: () -> Unit = {}
    var onConnectFailed: (String) -> Unit = {}
    var onWriteDone: () -> Unit = {}
    var onStageChanged: (BleStage?) -> Unit = {}
    var onResponse: (String, ByteArray) -> Any? = { _, _ -> }
    var onNotify: () -> Unit = {}
    var onError: (String) -> Unit = {}

    /**
     * Returns false after reporting through onError when Bluetooth or the address is unavailable.
     * A true result only means the connection was requested, since connectGatt completes
     * asynchronously.
     */
    fun connect(device: BleDeviceInfo): Boolean {
        val address = device.address

        // Drops any earlier link first; that also runs reset, which clears handlers and
        // characteristics.
        disconnect()

        // Per-connection values start fresh, so nothing from the previous device reaches the stage
        // logic.
        mtu = 0
        currentStage = null
        packetFormat = PacketFormat.SHORT
        deviceInfo = null

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (bluetoothManager == null) {
            DevSettings.addLog("BluetoothManager unavailable")
            onError.invoke(context.getString(R.string.ble_error))
            return false
        }

        val bluetoothAdapter = bluetoothManager.adapter ?: run {
            DevSettings.addLog("Bluetooth off or unavailable")
            onError.invoke(context.getString(R.string.ble_error))
            return false
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
        // reported as the device error.
        val bluetoothDevice = try {
            bluetoothAdapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            DevSettings.addLog("Device $address unavailable")
            onError.invoke(context.getString(R.string.ble_error_device))
            return false
        }

        // Stored before connecting so that later stages can read its service data, such as the id
        // hashed during AUTH.
        deviceInfo = device
        // Devices with BLE support ask for the LE transport explicitly; others use the overload
        // without a transport. autoConnect is false in both cases, so a direct connection attempt
        // is made.
        val hasLe = App.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        gatt = if (hasLe) {
            bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            bluetoothDevice.connectGatt(context, false, gattCallback)
        }
        return true
    }

    /**
     * Does nothing when no GATT is held. Inside apply, disconnect resolves to the BluetoothGatt
     * method and reset to this class's method, so notifications are switched off, the link is
     * dropped and local state is cleared, in that order. Any exception is swallowed, so callers
     * cannot tell whether teardown finished.
     */
    fun disconnect() {
        try {
            gatt?.apply {
                apduCharacteristic?.let { char -> setCharacteristicNotification(char, false) }
                authCharacteristic?.let { char -> setCharacteristicNotification(char, false) }
                ticketCharacteristic?.let { char -> setCharacteristicNotification(char, false) }

                disconnect()
                reset()

                DevSettings.addLog("Device disconnect")
                AppLogger.log("BleClient", "disconnect")
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Clears every per-connection reference and cancels queued main-thread work, including a
     * pending stage timeout, so a stale timeout cannot fire after the link is gone. It leaves
     * currentStage, mtu and packetFormat untouched.
     */
    fun reset() {
        gatt = null
        apduCharacteristic = null
        authCharacteristic = null
        ticketCharacteristic = null
        mainHandler?.removeCallbacksAndMessages(null)  // Очищаем основной обработчик
        mainHandler = null
        stageTimeoutHandler?.removeCallbacksAndMessages(null)  // Очищаем таймер
        stageTimeoutHandler = null
        deviceInfo = null
    }

    // --- Stage logic ---

    fun startStage(stage: BleStage) {
        // Without a GATT connection this reports the device error and leaves currentStage
        // unchanged.
        val g = gatt ?: run {
            DevSettings.addLog("GATT error")
            onError(context.getString(R.string.ble_error_device))
            return
        }

        try {
            DevSettings.addLog("Stage ${stage.name} start")
            currentStage = stage

            when (currentStage) {
                // Each timed stage cancels any earlier timeout and posts TimeoutRunnable with a
                // delay scaled by DevSettings.timeoutFactor. With a factor of 2, AUTH waits 4000
                // ms, APDU 6000 ms and TICKET 20000 ms.
                BleStage.AUTH, BleStage.APDU, BleStage.TICKET -> {
                    stageTimeoutHandler?.removeCallbacksAndMessages(null)
                    stageTimeoutHandler = Handler(Looper.getMainLooper())
                    stageTimeoutHandler?.postDelayed(TimeoutRunnable(this), when (currentStage) {
                            BleStage.AUTH -> DevSettings.timeoutFactor * 2000L
                            BleStage.APDU -> DevSettings.timeoutFactor * 3000L
                            else -> DevSettings.timeoutFactor * 10000L
                        })
                }
                else -> {
                    // Для всех остальных стадий убираем callback
                    stageTimeoutHandler?.removeCallbacksAndMessages(null)
                    stageTimeoutHandler = null
                }
            }

            // Callback на старт стадии
            onStageChanged.invoke(currentStage)

        } catch (e: Exception) {
            // By the time an exception reaches this point, currentStage may already hold the new
            // stage.
            DevSettings.addLog("GATT error")
            onError.invoke(context.getString(R.string.ble_error_device))
        }
    }

    /**
     * With no stage started, or an unknown one, the data is silently dropped.
     */
    fun writeForStage(data: ByteArray) = when (currentStage) {
        BleStage.AUTH   -> writeCharacteristic(authCharacteristic, data)
        BleStage.APDU   -> writeCharacteristic(apduCharacteristic, data)
        BleStage.TICKET -> writeCharacteristic(ticketCharacteristic, data)
        else            -> Unit
    }

    /**
     * Reports the device error when the characteristic or the GATT is missing.
     * Write-without-response is used whenever the characteristic advertises it; otherwise the
     * write is acknowledged.
     */
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic?, value: ByteArray) {
        if (characteristic == null) {
            onError(context.getString(R.string.ble_error_device))
            return
        }
        val g = gatt ?: run {
            onError(context.getString(R.string.ble_error_device))
            return
        }

        val writeType = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }

        // API 33 and later take the value and write type as arguments. Older versions need the
        // deprecated path, which stores both on the characteristic before writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(characteristic, value, writeType)
        } else {
            @Suppress("DEPRECATION") run {
                characteristic.setValue(value)
                characteristic.writeType = writeType
                g.writeCharacteristic(characteristic)
            }
        }

        // Логируем по типу записи, не по currentStage
        val type = when (characteristic.uuid) {
            authUuid   -> BleStage.AUTH
            apduUuid   -> BleStage.APDU
            ticketUuid -> BleStage.TICKET
            else -> return
        }

        // Only writes to the three known characteristics reach this point; any other UUID returns
        // before logging.
        DevSettings.addLog("$type <- write: ${HexCodec.toHex(value)}")
        AppLogger.log("BleClient", "Команда отправлена: ${HexCodec.toHex(value)}")
    }

    /**
     * Built during construction with this client, and handed to connectGatt for every connection
     * this client opens.
     */
    val gattCallback = BleGattCallback(this)

    /**
     * Posts to the main looper through a fresh Handler, so the action runs later even when called
     * from the main thread.
     */
    fun runOnMainThread(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }

}
