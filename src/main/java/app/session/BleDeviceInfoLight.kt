/*
 * Lighter terminal record: signal strength, route, vehicle number and vehicle type, with no
 * address.
 */
package app.session

data class BleDeviceInfoLight(
    val rssi: Int,
    val routeNumber: String,
    val vehicleNumber: String,
    val vehicleType: Int
)
