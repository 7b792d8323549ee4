package app.session

import ru.cyvezo.transport.R

/**
 * A GATT event handed to the main thread (BleClient.runOnMainThread), where it reaches the
 * client's callbacks. kind: 0 every notification channel is enabled (onReady); 1 the MTU exchange
 * succeeded and services are being discovered (onConnected); 2 the MTU exchange failed
 * (onConnectFailed); 3 the device disconnected (onDisconnected); 4 a write was acknowledged
 * (onWriteDone); 5 a write failed (onError).
 */
class ClientTask(private val client: BleClient, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> client.onReady()
            1 -> client.onConnected()
            2 -> client.onConnectFailed(client.context.getString(R.string.snackbar_connection_error))
            3 -> client.onDisconnected()
            4 -> client.onWriteDone()
            5 -> client.onError(client.context.getString(R.string.ble_error_device))
        }
    }
}
