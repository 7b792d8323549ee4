package app.session

/**
 * Data a terminal notified on one of the session's channels, handed to the main thread: the
 * client's onResponse gets the channel's name and the bytes unchanged.
 */
class NotifyTask(
    private val client: BleClient,
    private val channel: BleStage,
    private val data: ByteArray
) : () -> Unit {
    override fun invoke() {
        client.onResponse(channel.name, data)
    }
}
