package tasks

import app.session.BleClient

/**
 * A step handed to the main thread, chosen by index. 1: a notification channel of a BLE session
 * (target, a BleClient; argument, the channel) was enabled, which the client's onNotify reports.
 * Other indexes do nothing.
 */
class IndexedRunnable(
    private val index: Int,
    private val target: Any?,
    private val argument: Any?
) : () -> Unit {
    override fun invoke() {
        when (index) {
            1 -> (target as BleClient).onNotify()
        }
    }
}
