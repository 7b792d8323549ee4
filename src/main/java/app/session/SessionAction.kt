/*
 * Wraps one BleClient handler as a no-argument function chosen by mode: 0 connected, 1 success, 2
 * and 3 cancelled, 4 disconnected, and any other value reports the session-timeout error.
 */
package app.session

import ru.cyvezo.transport.R

/**
 * Вызывает один из обработчиков сессии в зависимости от [mode].
 */
class SessionAction(
    val session: BleClient,
    val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> session.onConnected()
            1 -> session.onSuccess()
            2 -> session.onCancelled()
            3 -> session.onCancelled()
            4 -> session.onDisconnected()
            else -> session.onError(session.context.getString(R.string.ble_session_timeout))
        }
    }
}
