/*
 * Reassembly state: the expected packet count and the received packets, keyed by packet number.
 */
package app.session

data class CmdFragmentBuffer(
    val totalPackets: Int,
    val packets: MutableMap<Int, ByteArray> = mutableMapOf()
)
