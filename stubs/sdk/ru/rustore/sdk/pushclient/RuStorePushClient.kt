// Stand-in for the RuStore push SDK (ru.rustore.sdk.pushclient), which no public registry serves. It holds only what the
// app calls. There is no RuStore push host on this machine, so a topic subscription has nothing to be removed from, and
// no push token is given: getToken fails.
package ru.rustore.sdk.pushclient

import ru.rustore.sdk.core.tasks.Task

object RuStorePushClient {
    fun unsubscribeFromTopic(topic: String) {}

    fun getToken(): Task<String> = Task<String>().apply {
        setException(IllegalStateException("RuStore push is not available"))
    }
}
