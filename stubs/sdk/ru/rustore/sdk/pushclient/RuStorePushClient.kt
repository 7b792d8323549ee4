// Stand-in for the RuStore push SDK (ru.rustore.sdk.pushclient), which no public registry serves. It holds only what the
// app calls. There is no RuStore push host on this machine, so a topic subscription has nothing to be removed from.
package ru.rustore.sdk.pushclient

object RuStorePushClient {
    fun unsubscribeFromTopic(topic: String) {}
}
