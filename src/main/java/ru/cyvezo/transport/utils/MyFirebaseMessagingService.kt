/*
 * Receives Firebase Cloud Messaging pushes and token updates, and acts only while PushBridge
 * reports Play Services available. Each message's data map can give a news id, an operation id and
 * a number. A news id starts a news load in the main activity right away. The notification part
 * then goes either to that activity as an in-app operation notice or to showNotification as a
 * system notification, and new tokens are saved to SecureSettings.
 */
package ru.cyvezo.transport.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.background.NewsLoadCoroutine
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Date
import notification.NotificationChannelHelper
import app.di.PushBridge
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import app.settings.AppLogger
import app.settings.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.settings.SecureSettings

/**
 * The Firebase SDK creates this service and calls onMessageReceived and onNewToken on a background
 * thread.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Returns before reading the payload when Play Services are unavailable, so on such
        // devices this service does nothing with messages.
        if (PushBridge.isPlayServicesUnavailable()) return
        super.onMessageReceived(remoteMessage)

        // Any exception in parsing or display is swallowed and the rest of the handler is skipped.
        // For example, a nid of "12a" makes toInt throw NumberFormatException, so no notification
        // appears.
        try {
            var nid: Int? = null
            var oid: Int? = null
            var inumber = ""

            // An absent or blank key leaves nid and oid null and inumber empty, and these defaults
            // decide the routing below.
            if (remoteMessage.data.containsKey("nid")) {
                if (!remoteMessage.data["nid"].isNullOrEmpty()) {
                    AppLogger.log(DeviceUtils.logger, TAG, "Message Data Body: " + remoteMessage.data["nid"])
                    nid = remoteMessage.data["nid"]!!.toInt()
                    // The news load starts whenever the main activity is current, even in the
                    // background. It runs in that activity's lifecycleScope, so destroying the
                    // activity cancels it.
                    if (App.currentActivity is NewMainActivity) {
                        val mainActivity = App.currentActivity as NewMainActivity
                        mainActivity.lifecycleScope.launch(
                            block = NewsLoadCoroutine(mainActivity, nid, null) as suspend CoroutineScope.() -> Unit
                        )
                    }
                }
            }
            if (remoteMessage.data.containsKey("oid")) {
                if (!remoteMessage.data["oid"].isNullOrEmpty()) {
                    AppLogger.log(DeviceUtils.logger, TAG, "Message Data Body: " + remoteMessage.data["oid"])
                    oid = remoteMessage.data["oid"]!!.toInt()
                }
            }
            if (remoteMessage.data.containsKey("number")) {
                if (!remoteMessage.data["number"].isNullOrEmpty()) {
                    AppLogger.log(DeviceUtils.logger, TAG, "Message Data Body: " + remoteMessage.data["number"])
                    inumber = remoteMessage.data["number"]!!
                }
            }

            // A data-only message has no notification block, so it only triggers the news load
            // above.
            remoteMessage.notification?.let {
                AppLogger.log(DeviceUtils.logger, TAG, "Message Notification Body: " + it.body)
                // With no current activity or no operation number there is no in-app target, so a
                // system notification is posted; for example, a message without a number always
                // gets one, even in the foreground.
                if (App.currentActivity == null || inumber.isEmpty()) {
                    showNotification(
                        it.body.orEmpty(),
                        it.title.orEmpty(),
                        nid,
                        oid,
                        inumber
                    )
                } else {
                    // The in-app notice needs the main activity in the foreground with either its
                    // home fragment visible or the transport card shown; any other state falls
                    // back to a system notification.
                    if (App.currentActivity is NewMainActivity && App.isForeground) {
                        val mainActivity = App.currentActivity as NewMainActivity
                        if (
                            mainActivity.homeFragment?.isVisible == true ||
                            mainActivity.isTransportCardShown()
                        ) {
                            mainActivity.showWaitingOperationNotification(inumber, oid)
                        } else {
                            showNotification(
                                it.body.orEmpty(),
                                it.title.orEmpty(),
                                nid,
                                oid,
                                inumber
                            )
                        }
                    } else showNotification(
                        it.body.orEmpty(),
                        it.title.orEmpty(),
                        nid,
                        oid,
                        inumber
                    )
                }
            }
        } catch (ignore: Exception) {}
    }

    /**
     * Posts a high-priority, auto-cancelling notification whose tap opens NewMainActivity with the
     * nid, oid and number the message carried, leaving out any that were absent.
     */
    fun showNotification(messageBody: String, title: String, nid: Int?, oid: Int?, number: String) {
        if (!PushBridge.isPlayServicesUnavailable()) {
            val channelId = "sityexport_channel"

            // Epoch seconds serve as both the notification id and the PendingIntent request code.
            // For example, 2,200,000,000,000 ms gives 2,200,000,000 s, which modulo 2,147,483,647
            // is 52,516,353. Two messages in the same second share an id, so the later
            // notification replaces the earlier.
            val id = (Date().time/1000L % Integer.MAX_VALUE).toInt()

            val intent = Intent(this, NewMainActivity::class.java).apply {
                nid?.also {
                    putExtra("nid", it)
                }
                oid?.also {
                    putExtra("oid", it)
                }
                if (number.isNotEmpty()) putExtra("number", number)
                // CLEAR_TOP removes any activities above an existing NewMainActivity in the task
                // before the intent is delivered.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // FLAG_IMMUTABLE is required when targeting Android 12 and later, and FLAG_ONE_SHOT
            // lets the tap intent be sent only once.
            val pendingIntent = PendingIntent.getActivity(
                this, id, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)

            notificationBuilder.apply {
                setSmallIcon(R.drawable.ic_stat_notify)
                setColor(ContextCompat.getColor(App.appContext, R.color.red))
                setContentTitle(title)
                setContentText(messageBody)
                setAutoCancel(true)
                setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setSound(soundUri)
                setContentIntent(pendingIntent)
            }

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The helper is initialised before its default channel is requested. Registering
                // the channel on every post is harmless, because createNotificationChannel keeps
                // an existing channel's importance and user settings.
                NotificationChannelHelper.init()
                val channel: NotificationChannel = NotificationChannelHelper.defaultChannel()
                notificationManager.createNotificationChannel(channel)
            }

            notificationManager.notify(id, notificationBuilder.build())
        }
    }

    /**
     * Saves a refreshed token only while Play Services are available. The super call sits outside
     * the try, and any storage error is swallowed.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try {
            if (!PushBridge.isPlayServicesUnavailable()) {
                SecureSettings.setPushToken(token)
            }
        } catch (ignore: Exception) {}
    }
}
