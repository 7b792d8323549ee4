package app.scan

import android.os.ParcelUuid

/**
 * One device a BLE scan reported, as the scan stream hands it on: its address and name, the signal
 * strength, the service UUIDs and service data it advertised, and when it was seen.
 */
data class ScanRequest(
    val address: String,
    val name: String?,
    val rssi: Int,
    val serviceUuids: List<ParcelUuid>,
    val serviceData: Map<ParcelUuid, ByteArray>,
    val timestampNanos: Long
)
