package app.session

/**
 * How a BLE session frames its packets: SHORT fits the default ATT MTU (23 bytes), LONG needs an
 * MTU of at least 128 bytes. BleGattCallback picks it from the negotiated MTU and DevSettings.formatType.
 */
enum class PacketFormat {
    SHORT,
    LONG
}
