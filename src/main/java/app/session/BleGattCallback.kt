/*
 * Handles the GATT callbacks of one BleClient and drives its connection setup: a successful
 * connect requests an MTU, the MTU result picks the packet format and starts service discovery
 * plus a timeout, discovery looks up three characteristics, and notifications are then enabled one
 * channel at a time through chained descriptor writes. The callback keeps no state of its own. It
 * reads and writes fields on client, including gatt, mtu, packetFormat, the three characteristics
 * and retryCount, which counts enabled channels. Results reach the client as tasks posted through
 * runOnMainThread, while errors go to onError, mostly followed by disconnect.
 */
package app.session

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler
import android.os.Looper
import compat.BleCompat
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import app.settings.AppLogger
import app.settings.HexCodec
import app.settings.DeviceUtils
import tasks.IndexedRunnable
import app.text.ErrorFormat

/**
 * Обработчик событий BLE GATT
 */
class BleGattCallback(val client: BleClient) : BluetoothGattCallback() {

    /**
     * Receives the value together with the notification. Only the auth, APDU and ticket
     * characteristics are forwarded; any other characteristic is dropped silently.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        if (characteristic.uuid == client.authUuid || characteristic.uuid == client.apduUuid || characteristic.uuid == client.ticketUuid) {
            handleNotification(characteristic, value)
        }
    }

    /**
     * Older callback form without a value argument: the bytes are read from characteristic.value,
     * and a null value means nothing is forwarded.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        if (characteristic.uuid == client.authUuid || characteristic.uuid == client.apduUuid || characteristic.uuid == client.ticketUuid) {
            characteristic.value?.let {
                handleNotification(characteristic, it)
            }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        // A null gatt is only logged; processing continues because the outcome depends on
        // characteristic and status alone.
        if (gatt == null) {
            DevSettings.addLog("onCharacteristicWrite GATT error")
        }

        DevSettings.addLog("onCharacteristicWrite ${characteristic?.uuid} ${if (status == BluetoothGatt.GATT_SUCCESS) "success" else ErrorFormat.format(status, "error ")}")

        val channel = characteristic?.uuid
        // Writes on any other characteristic are logged above but produce no task.
        val type = when (channel) {
            client.authUuid -> BleStage.AUTH
            client.apduUuid -> BleStage.APDU
            client.ticketUuid -> BleStage.TICKET
            else -> return
        }

        val logger = DeviceUtils.logger
        // ClientTask code 4 follows a successful write and code 5 a failed one; both run on the
        // main thread.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            AppLogger.log(logger, "BleClient", "$type → Запись успешна")
            client.runOnMainThread(ClientTask(client, 4))
        } else {
            AppLogger.log(logger, "BleClient", "Ошибка записи $type: $status")
            client.runOnMainThread(ClientTask(client, 5))
        }
    }

    override fun onConnectionStateChange(
        gatt: BluetoothGatt,
        status: Int,
        newState: Int
    ) {
        DevSettings.addLog("onConnectionStateChange: state = $newState, status = $status")

        val logger = DeviceUtils.logger
        // Only CONNECTED and DISCONNECTED are handled; any other state produces just the log line
        // above.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Resetting retryCount gives this connection a fresh count;
                    // onServicesDiscovered resets it again before the first descriptor write.
                    client.retryCount = 0
                    DevSettings.addLog("Connected to ${gatt.device.address}")
                    AppLogger.log(logger, "BleClient", "Подключено к ${gatt.device.address}")
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    client.gatt = gatt
                    // formatType 1 asks for the 23-byte minimum MTU and every other setting asks
                    // for 517. requestMtu returning false means the request was not queued, so the
                    // connection is abandoned at once.
                    if (!gatt.requestMtu(if (DevSettings.formatType == 1) 23 else 517)) {
                        DevSettings.addLog("requestMtu error")
                        client.onError(client.context.getString(R.string.snackbar_connection_error))
                        client.disconnect()
                    }
                } else {
                    DevSettings.addLog("Connection error status: $status")
                    client.onError(client.context.getString(R.string.snackbar_connection_error))
                    client.disconnect()
                }
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                // The GATT object is closed before the client state is reset, then ClientTask code
                // 3 is posted. This runs for any disconnect status, including a disconnect the
                // client asked for.
                gatt.close()
                client.reset()
                DevSettings.addLog("Device disconnected")
                AppLogger.log(logger, "BleClient", "Отключено")
                client.runOnMainThread(ClientTask(client, 3))
            }
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        // Only CCCD writes matter here; any other descriptor write is ignored.
        if (descriptor == null || descriptor.uuid != client.cccdUuid) return

        // maxRetries is the number of enabled channels after which setup counts as complete, and
        // retryCount rises once per successful CCCD write.
        val delay = client.maxRetries
        val context = client.context
        // BLE CLIENT | DESC WRITE
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DevSettings.addLog("Descriptor write success ${descriptor.characteristic.uuid}")

            // Определяем, какой канал включен
            val characteristic = descriptor.characteristic
            // apduCharacteristic holds the characteristic found under authUuid and
            // authCharacteristic the one under apduUuid (see onServicesDiscovered), so these cases
            // map each characteristic back to the stage of its UUID.
            val enabledChannel = when (characteristic) {
                client.apduCharacteristic -> BleStage.AUTH
                client.authCharacteristic -> BleStage.APDU
                client.ticketCharacteristic -> BleStage.TICKET
                else -> null
            } ?: return

            DevSettings.addLog("Notify ${enabledChannel.name} enabled")
            AppLogger.log(
                DeviceUtils.logger,
                "BleClient",
                "Notify onDescriptorWrite | ${enabledChannel.name} | $status"
            )

            // The count rises before the completion check, so the Nth successful write is the one
            // compared with maxRetries.
            client.retryCount++

            client.runOnMainThread(IndexedRunnable(1, client, enabledChannel))

            // Example: with maxRetries 3, the AUTH, APDU and TICKET writes raise retryCount to 1,
            // 2 and 3, and the TICKET write posts ClientTask code 0. If the count reaches
            // maxRetries earlier, no further channel is enabled.
            if (client.retryCount == delay) {
                // Все каналы готовы
                client.runOnMainThread(ClientTask(client, 0))
            } else {
                // Включаем следующий канал
                val cccd = client.cccdUuid
                // Each write starts the next one from inside this callback, so only one descriptor
                // write is pending at a time. AUTH done enables authCharacteristic (the apduUuid
                // channel), and APDU done enables the ticket characteristic.
                if (enabledChannel == BleStage.AUTH) {
                    gatt!!.setCharacteristicNotification(client.authCharacteristic, true)
                    DevSettings.addLog("SetCharacteristicNotification ${client.authCharacteristic?.uuid} enable")
                    // A missing CCCD on the next characteristic reports an error and ends the
                    // chain without disconnecting.
                    val d = client.authCharacteristic!!.getDescriptor(cccd)
                        ?: return client.onError(context.getString(R.string.snackbar_connection_error))
                    val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    // On API 33 and later the value is passed to the write through BleCompat.
                    // Earlier versions set it on the descriptor and use the deprecated
                    // writeDescriptor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        BleCompat.writeDescriptor(gatt, d, value)
                    } else {
                        @Suppress("DEPRECATION")
                        d.value = value
                        @Suppress("DEPRECATION")
                        gatt.writeDescriptor(d)
                    }
                }

                // TICKET is the last channel: if its write leaves retryCount below maxRetries,
                // neither branch runs and no completion task is posted.
                if (enabledChannel == BleStage.APDU) {
                    gatt!!.setCharacteristicNotification(client.ticketCharacteristic, true)
                    DevSettings.addLog("SetCharacteristicNotification ${client.ticketCharacteristic?.uuid} enable")
                    val d = client.ticketCharacteristic!!.getDescriptor(cccd)
                        ?: return client.onError(context.getString(R.string.snackbar_connection_error))
                    val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        BleCompat.writeDescriptor(gatt, d, value)
                    } else {
                        @Suppress("DEPRECATION")
                        d.value = value
                        @Suppress("DEPRECATION")
                        gatt.writeDescriptor(d)
                    }
                }
            }
        } else {
            DevSettings.addLog("Descriptor write error ${descriptor.characteristic.uuid} $status")

            // A failed CCCD write disconnects only while the count is short of maxRetries. Once it
            // equals maxRetries, a failure is only logged.
            if (client.retryCount != delay) {
                client.onError(context.getString(R.string.snackbar_connection_error))
                client.disconnect()
            }
        }
    }

    @Suppress("MissingPermission")
    override fun onMtuChanged(
        gatt: BluetoothGatt?,
        mtu: Int,
        status: Int
    ) {
        super.onMtuChanged(gatt, mtu, status)

        // The MTU is stored whatever the status.
        client.mtu = mtu
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DevSettings.addLog("onMtuChanged callback mtu = $mtu")

            // formatType 0 picks the format from the MTU, for example 247 gives LONG and 100 gives
            // SHORT. Types 1 and 2 force SHORT or LONG and fail the connection below 23 or 128.
            // Any other formatType leaves packetFormat unchanged.
            when (DevSettings.formatType) {
                0 -> {
                    client.packetFormat = if (mtu >= 128) PacketFormat.LONG else PacketFormat.SHORT
                }

                1 -> {
                    if (mtu >= 23) {
                        client.packetFormat = PacketFormat.SHORT
                    } else {
                        DevSettings.addLog("SHORT packet format not supported")
                        client.onError(client.context.getString(R.string.snackbar_connection_error))
                        client.disconnect()
                        return
                    }
                }

                2 -> {
                    if (mtu >= 128) {
                        client.packetFormat = PacketFormat.LONG
                    } else {
                        DevSettings.addLog("LONG packet format not supported")
                        client.onError(client.context.getString(R.string.snackbar_connection_error))
                        client.disconnect()
                        return
                    }
                }
            }
            DevSettings.addLog("${client.packetFormat.name} packet format enabled")
            // Service discovery is started only here, after the packet format is fixed. A null
            // gatt skips discovery, but the timeout and ClientTask are still posted.
            gatt?.discoverServices()
            // A new main-thread Handler replaces client.mainHandler and schedules TimeoutRunnable
            // code 1 after 15000 ms times timeoutFactor, e.g. 30000 ms for a factor of 2.
            client.mainHandler = Handler(Looper.getMainLooper()).apply {
                postDelayed(
                    TimeoutRunnable(client, 1),
                    15000L * DevSettings.timeoutFactor
                )
            }
            // ClientTask code 1 is posted right after discovery is requested, without waiting for
            // its result.
            client.runOnMainThread(ClientTask(client, 1))
        } else {
            DevSettings.addLog("onMtuChanged error")
            // A failed MTU exchange disconnects and posts ClientTask code 2 rather than calling
            // onError.
            client.disconnect()
            client.runOnMainThread(ClientTask(client, 2))
        }
    }

    /**
     * Коллбэк обнаружения сервисов
     */
    @Suppress("DEPRECATION")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // ОШИБКА ОБНАРУЖЕНИЯ
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Discovery failures report through onError and return without disconnecting. No
            // descriptor write is started, so the notification chain never begins.
            DevSettings.addLog("Service discovered error status: $status")
            client.onError(client.context.getString(R.string.snackbar_connection_error))
            return
        }

        // СЕРВИС НЕ НАЙДЕН
        val service = gatt.getService(client.serviceUuid)
        val id = client.serviceUuid
        val context = client.context
        if (service == null) {
            DevSettings.addLog("Service $id not found")
            client.onError(context.getString(R.string.snackbar_connection_error))
            return
        }

        DevSettings.addLog("Service $id discovered")

        // AUTH НЕ НАЙДЕН
        client.apduCharacteristic = service.getCharacteristic(client.authUuid)
        // The auth-UUID characteristic is stored in apduCharacteristic and the APDU-UUID one in
        // authCharacteristic. onDescriptorWrite uses this pairing to name each enabled stage.
        if (client.apduCharacteristic == null) {
            DevSettings.addLog("Characteristic ${client.authUuid} not found")
            client.onError(context.getString(R.string.snackbar_connection_error))
            return
        }

        DevSettings.addLog("Characteristic ${client.authUuid} discovered")

        // APDU НЕ НАЙДЕН
        client.authCharacteristic = service.getCharacteristic(client.apduUuid)
        if (client.authCharacteristic == null) {
            DevSettings.addLog("Characteristic ${client.apduUuid} not found")
            client.onError(context.getString(R.string.snackbar_connection_error))
            return
        }

        DevSettings.addLog("Characteristic ${client.apduUuid} discovered")

        // TICKET НЕ НАЙДЕН
        client.ticketCharacteristic = service.getCharacteristic(client.ticketUuid)
        // All three characteristics must exist; the first missing one ends setup with an error.
        if (client.ticketCharacteristic == null) {
            DevSettings.addLog("Characteristic ${client.ticketUuid} not found")
            client.onError(context.getString(R.string.snackbar_connection_error))
            return
        }

        DevSettings.addLog("Characteristic ${client.ticketUuid} discovered")

        // ВКЛЮЧЕНИЕ НОТИФИКАЦИЙ
        gatt.setCharacteristicNotification(client.apduCharacteristic, true)
        DevSettings.addLog("SetCharacteristicNotification ${client.apduCharacteristic?.uuid} enable")

        // retryCount restarts at 0 so onDescriptorWrite counts only the channels enabled by this
        // chain.
        client.retryCount = 0
        // Only the first CCCD write is issued here; the remaining channels are enabled one by one
        // from onDescriptorWrite.
        val descriptor = client.apduCharacteristic!!.getDescriptor(client.cccdUuid)
            ?: return client.onError(context.getString(R.string.snackbar_connection_error))
        val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BleCompat.writeDescriptor(gatt, descriptor, value)
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = value
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(descriptor)
        }
    }

    /**
     * Reached from both onCharacteristicChanged overloads. It maps the UUID to a stage again and
     * returns for any other UUID. It then logs the bytes as hex and hands the channel and data to
     * a NotifyTask run on the main thread.
     */
    fun handleNotification(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        val data = value
        val uuid = characteristic.uuid
        val channel = when (uuid) {
            client.authUuid -> BleStage.AUTH
            client.apduUuid -> BleStage.APDU
            client.ticketUuid -> BleStage.TICKET
            else -> return
        }

        DevSettings.addLog("${channel.toString()} -> notify: ${HexCodec.toHex(data)}")
        AppLogger.log(
            DeviceUtils.logger,
            "BleClient",
            "${channel.toString()} ← Данные: ${HexCodec.toHex(data)}"
        )
        client.runOnMainThread(NotifyTask(client, channel, data))
    }
}
