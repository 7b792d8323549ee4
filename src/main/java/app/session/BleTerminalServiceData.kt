package app.session

/**
 * Terminal fields carried in BleDeviceInfo.serviceData alongside its address and signal.
 */
data class BleTerminalServiceData(
    val ready: Boolean,
    val protocol: Int,
    val deviceId: Int,
    val routeNumber: String,
    val vehicleNumber: String,
    val vehicleType: Int
)
