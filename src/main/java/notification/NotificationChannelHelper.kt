package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

/**
 * The notification channels of the push services. init reads the channel's name in the app's current
 * language; defaultChannel is the channel the Firebase service posts to ("sityexport_channel"),
 * createChannel one with the given id and name. Both are of high importance, as the pushes are.
 */
object NotificationChannelHelper {
    const val DEFAULT_CHANNEL_ID = "sityexport_channel"

    private var defaultName = ""

    @JvmStatic
    fun init() {
        defaultName = App.appContext.getString(R.string.notification_channel_name)
    }

    @JvmStatic
    fun defaultChannel(): NotificationChannel = createChannel(DEFAULT_CHANNEL_ID, defaultName)

    @JvmStatic
    fun createChannel(id: String, name: String): NotificationChannel =
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
}
