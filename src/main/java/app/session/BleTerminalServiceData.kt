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
) {
    /**
     * The fields as a terminal advertises them (BleScanCallback): the header's type and active flag,
     * the 4-byte number, the two 6-byte ids (hex) and the status byte. The active flag is ready, the
     * type the protocol, the number the device id, the ids the route and vehicle numbers, and the
     * status byte the vehicle type.
     */
    constructor(type: Int, number: Int, status: Int, primaryId: String, secondaryId: String, isActive: Boolean) :
        this(isActive, type, number, primaryId, secondaryId, status)

    val primaryId: String
        get() = routeNumber

    val secondaryId: String
        get() = vehicleNumber

    val isActive: Boolean
        get() = ready
}
