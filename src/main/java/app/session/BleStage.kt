package app.session

/**
 * The channel of a BLE payment session with a terminal: each has its own GATT characteristic
 * (BleClient.authUuid, apduUuid, ticketUuid). A session authenticates (AUTH), runs the card's
 * APDU exchange (APDU) and then takes the ticket (TICKET).
 */
enum class BleStage {
    APDU,
    AUTH,
    TICKET
}
