/*
 * Routes platform BLE scan callbacks by mode. In mode 0 each result becomes a ScanRequest sent
 * into the producer held in target, and a failure closes that producer. In any other mode target
 * is a BleVirtualCardScanner: results carrying its service UUID are decoded into terminal data,
 * checked against the scanner's favorite and passed to onDeviceFound. target is untyped, so the
 * caller must pair each mode with the matching object, as startBleScan does with its producer and
 * mode 0.
 */
package app.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import app.errors.ScanError
import app.errors.ScanErrorEvent
import app.mapping.toScanRequest
import app.scan.ScanRequest
import app.session.BleDeviceInfo
import app.session.BleTerminalServiceData
import app.session.BleVirtualCardScanner
import app.settings.AppLogger
import app.settings.HexCodec
import app.util.LogLevel
import kotlinx.coroutines.channels.ProducerScope

/**
 * mode 0 — передаёт результаты в поток сканирования ([target] — ProducerScope);
 * иначе — поиск терминалов виртуальной карты ([target] — BleVirtualCardScanner).
 */
class BleScanCallback(
    val target: Any,
    val mode: Int,
) : ScanCallback() {
    override fun onScanResult(
        callbackType: Int,
        result: ScanResult?,
    ) {
        when (mode) {
            0 -> {
                if (result != null) {
                    @Suppress("UNCHECKED_CAST")
                    val sink = target as ProducerScope<ScanRequest>
                    // trySend does not suspend, so a full or closed channel drops this request
                    // instead of blocking the callback.
                    sink.trySend(result.toScanRequest())
                }
            }
            else -> {
                val scanResult = result!!
                super.onScanResult(callbackType, scanResult)
                val device = scanResult.device
                val rssi = scanResult.rssi
                // Results without a scan record, or without service data for the scanner's UUID,
                // are ignored.
                val scanRecord = scanResult.scanRecord ?: return
                val scanner = target as BleVirtualCardScanner
                val serviceData = scanRecord.getServiceData(ParcelUuid(scanner.serviceUuid)) ?: return
                var data: BleTerminalServiceData? = null
                // Payload layout: byte 0 is the header, bytes 1–4 a big-endian number, 5–10 the
                // primary id, 11–16 the secondary id and 17 the status. Shorter payloads give no
                // data, and bytes after 17 are ignored.
                if (serviceData.size >= 18) {
                    try {
                        val header = serviceData[0].toInt()
                        // A clear bit 7 means active, and the low seven bits give the type. For
                        // header 0x85 the sign-extended int still has bit 7 set, so isActive is
                        // false and type is 5.
                        val isActive = (header and 0x80) == 0
                        val type = header and 0x7f
                        // Each byte is masked with 0xff before shifting to drop sign extension, so
                        // bytes 00 00 01 02 give 258.
                        val number =
                            ((serviceData[1].toInt() and 0xff) shl 24) or
                                ((serviceData[2].toInt() and 0xff) shl 16) or
                                ((serviceData[3].toInt() and 0xff) shl 8) or
                                (serviceData[4].toInt() and 0xff)
                        val primaryId = HexCodec.toHex(serviceData.copyOfRange(5, 11))
                        val secondaryId = HexCodec.toHex(serviceData.copyOfRange(11, 17))
                        val status = serviceData[17].toInt() and 0xff
                        data = BleTerminalServiceData(type, number, status, primaryId, secondaryId, isActive)
                    } catch (e: Exception) {
                        // некорректные данные пропускаются
                    }
                }
                if (data != null) {
                    val info = BleDeviceInfo(device.address, rssi, data, scanner.serviceUuid)
                    val favorite = scanner.favorite
                    // When a favorite is set, only a terminal whose secondaryId, primaryId and
                    // active flag all equal the favorite's is reported. Without a favorite, every
                    // decoded terminal passes.
                    if (favorite != null) {
                        if (favorite.secondaryId != data.secondaryId) {
                            return
                        }
                        val current = scanner.favorite
                        if (current == null || current.isActive != data.isActive || current.primaryId != data.primaryId) {
                            return
                        }
                    }
                    scanner.onDeviceFound(info)
                }
            }
        }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val sink = target as ProducerScope<ScanRequest>
                // A null batch sends nothing.
                results?.map { result -> result.toScanRequest() }?.forEach { request ->
                    sink.trySend(request)
                }
            }
            else -> super.onBatchScanResults(results)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        when (mode) {
            0 -> {
                // Codes with no matching ScanError entry map to UNKNOWN.
                val error =
                    ScanError.values()
                        .firstOrNull { it.code == errorCode }
                        ?: ScanError.UNKNOWN
                @Suppress("UNCHECKED_CAST")
                val sink = target as ProducerScope<ScanRequest>
                // Closing with a cause ends the stream, which triggers the awaitClose block in
                // startBleScan, and hands the ScanErrorEvent to the collector.
                sink.close(ScanErrorEvent(error))
            }
            else -> {
                super.onScanFailed(errorCode)
                // In this mode a failure is only logged with its raw code.
                AppLogger.log(LogLevel.ERROR, "BLE_VIRT_CARD", "Scan failed with error: $errorCode")
            }
        }
    }
}
