/*
 * Logs which timeout fired, reports the session-timeout string through onError and then
 * disconnects. Mode 0 names the current stage in the log; any other mode logs a whole-session
 * timeout.
 */
package app.session

import ru.cyvezo.transport.virtualcard.ble.DevSettings
import ru.cyvezo.transport.R

/**
 * Таймаут этапа (mode 0) или всей сессии:
 * сообщает об ошибке и разрывает соединение.
 */
class TimeoutRunnable(
    val session: BleClient,
    val mode: Int = 0,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // A null currentStage appears in the log as "Stage null timeout".
                DevSettings.addLog("Stage ${session.currentStage?.name} timeout")
                session.onError(session.context.getString(R.string.ble_session_timeout))
                session.disconnect()
            }
            else -> {
                DevSettings.addLog("Session timeout")
                session.onError(session.context.getString(R.string.ble_session_timeout))
                session.disconnect()
            }
        }
    }
}
