package app.mapping

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import app.scan.ScanRequest

/** The scan stream's record of a scan result (the device's name needs the connect permission; without it, null). */
@SuppressLint("MissingPermission")
fun ScanResult.toScanRequest(): ScanRequest {
    val record = scanRecord
    val name = try {
        record?.deviceName ?: device.name
    } catch (e: SecurityException) {
        null
    }
    return ScanRequest(
        address = device.address,
        name = name,
        rssi = rssi,
        serviceUuids = record?.serviceUuids ?: emptyList(),
        serviceData = record?.serviceData ?: emptyMap(),
        timestampNanos = timestampNanos
    )
}
