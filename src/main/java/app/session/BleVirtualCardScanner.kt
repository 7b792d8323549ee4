/*
 * Runs a low-latency BLE scan that only reports devices advertising the card service UUID from the
 * feature config, and records the terminals it finds. startScan builds the settings and filter,
 * fetches the scanner if it is missing, and starts scanning with scanCallback. That callback
 * reports matches through onDeviceFound, which stores the device, logs it to the ring buffer and
 * hands it to logBuffer. The scanning flag makes repeated start or stop calls no-ops.
 */
package app.session

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import app.ble.BleScanCallback
import app.settings.AppLogger
import app.settings.FeatureFlags
import app.settings.DeviceUtils
import app.util.RingBuffer
import java.util.UUID
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.ble.DevSettings

class BleVirtualCardScanner(
    context: Context
) {

    /**
     * True only between a started scan and its stop.
     */
    var scanning = false

    /**
     * Null while the adapter has no LE scanner, such as when Bluetooth is off; startScan looks it
     * up again.
     */
    var scanner: BluetoothLeScanner? =
        (App.appContext.getSystemService("bluetooth") as BluetoothManager).adapter.bluetoothLeScanner
    var lastDevice: BleDeviceInfoLight? = null

    // Falls over when the feature config carries no valid card BLE UUID
    val serviceUuid: UUID = (try {
        UUID.fromString(FeatureFlags.appFeatures!!.cardBleUuid!!)
    } catch (e: Exception) {
        null
    })!!

    /**
     * The same instance must reach stopScan, since Android stops a scan by its callback.
     */
    val scanCallback = BleScanCallback(this, 1)

    val loggerBuffer = RingBuffer(10)

    /**
     * The terminal the scan looks for: while set, only a terminal with its ids and active flag is
     * reported (BleScanCallback).
     */
    var favorite: BleTerminalServiceData? = null

    /** The last terminal the scan found. */
    var foundDevice: BleDeviceInfo? = null

    fun onDeviceFound(info: BleDeviceInfo) {
        foundDevice = info
        loggerBuffer.add("Found ${info.address} rssi ${info.rssi}")
        // Nothing more happens until a listener is set.
        logBuffer?.invoke(info)
    }

    fun startScan(device: BleDeviceInfoLight?) {
        // A start while running is ignored, so lastDevice keeps its earlier value.
        if (scanning) return

        lastDevice = device

        val settings = ScanSettings.Builder()

            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)

            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)

            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)

            .build()

        val filter = ScanFilter.Builder()

            .setServiceUuid(ParcelUuid(serviceUuid))

            .build()

        if (scanner == null) {
            scanner = (App.appContext.getSystemService("bluetooth") as BluetoothManager).adapter.bluetoothLeScanner
        }

        scanner!!.startScan(
            listOf(filter),
            settings,
            scanCallback
        )

        scanning = true

        DevSettings.addLog("Scanning started")

        AppLogger.log(
            DeviceUtils.logger,
            "BLE_VIRT_CARD",
            "Сканирование запущено..."
        )
    }

    /** Gets each terminal the scan finds (the payment sheet's BleTicketCallback kind 1). */
    var logBuffer: ((Any?) -> Unit)? = null

    fun stop() = stopScan()

    fun stopScan() {
        if (!scanning) return

        // The flag is cleared even when no scanner exists.
        scanner?.stopScan(scanCallback)

        scanning = false

        DevSettings.addLog("Scanning stopped")

        AppLogger.log(
            DeviceUtils.logger,
            "BLE_VIRT_CARD",
            "Сканирование остановлено."
        )
    }

}
