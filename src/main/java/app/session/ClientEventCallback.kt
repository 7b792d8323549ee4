package app.session

/**
 * The BLE client's events without data, for the card session (kind 0 ready, 1 notify, 2 connected,
 * 3 write done). Ready starts the session and a finished write sends the next fragment; the
 * others need no step of their own.
 */
class ClientEventCallback(private val session: CardSession, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> session.start()
            3 -> session.sendNextFragment()
        }
    }
}

/** The terminal's number under the name the session's auth step reads. */
val BleTerminalServiceData.id get() = deviceId
