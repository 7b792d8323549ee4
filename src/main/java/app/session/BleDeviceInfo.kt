/*
 * Holds one found terminal: address, signal strength, advertised service data and service UUID.
 */
package app.session

import java.util.UUID

data class BleDeviceInfo(
    val address: String,
    val rssi: Int,
    val serviceData: BleTerminalServiceData,
    val serviceUuid: UUID
)
