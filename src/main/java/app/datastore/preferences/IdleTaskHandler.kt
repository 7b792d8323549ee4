package app.datastore.preferences

import android.os.MessageQueue

/**
 * Runs task once, on the first idle moment of its queue.
 */
class IdleTaskHandler(val task: () -> Unit) : MessageQueue.IdleHandler {

    override fun queueIdle(): Boolean {
        task()
        // returning false removes this idle handler from the queue
        return false
    }

}
