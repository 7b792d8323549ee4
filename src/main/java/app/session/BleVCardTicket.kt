/*
 * Plain record of one ticket: number, card, time, device, route, vehicle and optional ticket text.
 */
package app.session

data class BleVCardTicket(
    val number: Int,
    val card: String,
    val time: Long,
    val device: Int,
    val route: String,
    val vehicleNumber: String,
    val vehicleType: Int,
    val ticket: String?
)
