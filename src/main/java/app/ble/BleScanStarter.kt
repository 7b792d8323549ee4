/*
 * Fills a producer stream from three sources: a collector of the shared scan flow launched
 * alongside, bonded devices that pass the filters, and a live platform scan whose callback runs in
 * mode 0. After starting the scan, the function suspends until the stream closes and then stops
 * the scan.
 */
package app.ble

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.ParcelUuid
import app.bluetooth.BluetoothHandle
import app.device.BondedDevice
import app.scan.ScanConfig
import app.scan.ScanRequest
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

/**
 * Запускает BLE-сканирование и при необходимости
 * передаёт уже спаренные устройства.
 *
 * @param scope ProducerScope потока результатов
 * @param config Конфигурация сканирования
 * @param bluetooth BLE-адаптер
 * @param filters Фильтры сканирования
 */
internal suspend fun startBleScan(
    scope: ProducerScope<ScanRequest>,
    config: ScanConfig,
    bluetooth: BluetoothHandle,
    filters: List<ScanFilterModel>,
) {
    // Started as a child of scope, so it runs next to the scan and is cancelled when the producer
    // ends.
    scope.launch {
        collectScanResults(
            bluetooth = bluetooth,
            filters = filters,
            listener = scope,
        )
    }

    if (config.includeBondedDevices) {
        val bonded =
            bluetooth.adapter.bondedDevices
                .map { BondedDevice(device = it) }
                .filter { device ->
                    BluetoothHandle.matches(device, filters)
                }
        for (device in bonded) {
            // Bonded devices are sent once, before the scan starts, with no scan result attached.
            scope.trySend(
                ScanRequest(device, null),
            )
        }
    }

    val callback = BleScanCallback(scope, 0)

    val bleFilters =
        filters.map { filter ->
            ScanFilter.Builder()
                .setDeviceName(filter.deviceName)
                .setServiceUuid(ParcelUuid(filter.serviceUuid))
                .build()
        }

    val settings =
        ScanSettings.Builder().apply {
            setCallbackType(config.callbackType.value)
            config.matchMode?.let { matchMode ->
                setMatchMode(matchMode.value)
            }
            config.numOfMatches?.let { numOfMatches ->
                setNumOfMatches(numOfMatches.value)
            }
            // setLegacy is available only from API 26, so older devices keep the platform default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setLegacy(config.legacy)
            }
            setReportDelay(config.reportDelay)
            setScanMode(config.scanMode.value)
        }.build()

    bluetooth.scanner.startScan(bleFilters, settings, callback)

    // Keeps the producer open until it is closed or cancelled, including a close from
    // onScanFailed. The same callback instance is then passed to stopScan so the platform can
    // identify which scan to end.
    scope.awaitClose {
        bluetooth.scanner.stopScan(callback)
    }
}
