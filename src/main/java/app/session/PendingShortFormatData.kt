/*
 * Progress of a fragmented send; the shorter constructor starts at offset 0 with packet 1.
 */
package app.session

data class PendingShortFormatData(
    val data: ByteArray,
    var currentOffset: Int,
    val totalPackets: Int,
    var nextPacketNumber: Int
) {
    constructor(totalPackets: Int, data: ByteArray)
            : this(data = data, currentOffset = 0, totalPackets = totalPackets, nextPacketNumber = 1)
}
