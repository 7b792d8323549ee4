// Stand-in for the RuStore push SDK's messaging service (served by no public registry): the Service
// the RuStore push host delivers a device's token, its errors and its messages to. It holds only the
// callbacks the app overrides. There is no RuStore push host on this machine: the steps driver's push verb
// plays its part.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

abstract class RuStoreMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onError(errors: List<RuStorePushClientException>) {}

    open fun onMessageReceived(msg: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
