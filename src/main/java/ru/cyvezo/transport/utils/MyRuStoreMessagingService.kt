/*
 * Receives RuStore pushes and token updates, and acts only while PushBridge reports Play Services
 * unavailable. Each message's data map can give a news id, an operation id and a number, and a
 * news id starts a news load in the main activity. The notification part goes either to that
 * activity as an in-app operation notice or to showNotification, which posts under a channel whose
 * id and name come from string resources. Tokens are stored in SecureSettings, and SDK errors are
 * only printed.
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
import java.util.Date
import notification.NotificationChannelHelper
import app.di.PushBridge
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService
import app.settings.AppLogger
import app.settings.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.settings.SecureSettings

class MyRuStoreMessagingService : RuStoreMessagingService() {

    /**
     * Stores the token only when Play Services are unavailable, the reverse of the Firebase
     * service's check, so in a given device state only one provider's token is saved.
     */
    override fun onNewToken(token: String) {
        try {
            if (PushBridge.isPlayServicesUnavailable()) {
                SecureSettings.setPushToken(token)
            }
        } catch (ignore: Exception) {}
    }

    /**
     * Each reported error is printed; no state changes and nothing is retried here.
     */
    override fun onError(errors: List<RuStorePushClientException>) {
        for (e in errors) {
            e.printStackTrace()
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val data = msg.data
        // Messages that arrive while Play Services are available are ignored entirely, without
        // even a log entry.
        if (PushBridge.isPlayServicesUnavailable()) {
            AppLogger.log(DeviceUtils.logger, TAG, "onMessageReceived")
            // Both catches log the exception message and print its trace. For example, a nid of
            // "7x" makes toInt throw NumberFormatException; the inner catch takes it and the rest
            // of the message, including its notification, is dropped.
            try {
                try {
                    var inid: Int? = null
                    var ioid: Int? = null
                    var inumber = ""
                    // An absent or blank value leaves inid and ioid null and inumber empty, and
                    // these decide the routing below.
                    if (data.containsKey("nid")) {
                        if (!data["nid"].isNullOrEmpty()) {

                            AppLogger.log(DeviceUtils.logger, TAG, "Message Data Body: " + data["nid"])
                            inid = data["nid"]!!.toInt()
                            // The load starts whenever the main activity is current, in the
                            // foreground or not. It runs in that activity's lifecycleScope, so
                            // destroying the activity cancels it.
                            if (App.currentActivity is NewMainActivity) {
                                val mainActivity = App.currentActivity as NewMainActivity
                                mainActivity.lifecycleScope.launch(
                                    block = NewsLoadCoroutine(mainActivity, inid, null) as suspend CoroutineScope.() -> Unit
                                )
                            }
                        }
                    }

                    if (data.containsKey("oid")) {
                        if (!data["oid"].isNullOrEmpty()) {

                            AppLogger.log(DeviceUtils.logger, TAG, "Message Data Body: " + data["oid"])
                            ioid = data["oid"]!!.toInt()
                        }
                    }
                    if (data.containsKey("number")) {
                        if (!data["number"].isNullOrEmpty()) {
                            AppLogger.log(DeviceUtils.logger, TAG, "Message Data Body: " + data["number"])
                            inumber = data["number"]!!
                        }
                    }

                    // A message without a notification block only triggers the news load above.
                    msg.notification?.let { ruStoreMessageData ->
                        AppLogger.log(DeviceUtils.logger, TAG, "Message Notification Body: " + ruStoreMessageData.body)
                        // No current activity or no number means there is no in-app target, so a
                        // system notification is posted.
                        if (App.currentActivity == null || inumber.isEmpty()) {
                            showNotification(
                                ruStoreMessageData.body.orEmpty(),
                                ruStoreMessageData.title.orEmpty(),
                                inid,
                                ioid,
                                inumber
                            )
                        } else {
                            // The operation notice is shown in-app only when the foreground main
                            // activity shows its home fragment or transport card; otherwise, for
                            // example with another screen open, a system notification is used.
                            if (App.currentActivity is NewMainActivity && App.isForeground) {
                                val mainActivity = App.currentActivity as NewMainActivity
                                if (
                                    mainActivity.homeFragment?.isVisible == true ||
                                    mainActivity.isTransportCardShown()
                                ) {
                                    AppLogger.log(DeviceUtils.logger, TAG, "showNotificationOperationShow")
                                    mainActivity.showWaitingOperationNotification(inumber, ioid)
                                } else {
                                    showNotification(
                                        ruStoreMessageData.body.orEmpty(),
                                        ruStoreMessageData.title.orEmpty(),
                                        inid,
                                        ioid,
                                        inumber
                                    )
                                }
                            } else showNotification(
                                ruStoreMessageData.body.orEmpty(),
                                ruStoreMessageData.title.orEmpty(),
                                inid,
                                ioid,
                                inumber
                            )
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.log(DeviceUtils.logger, TAG, "Error ${e.message}")
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                AppLogger.log(DeviceUtils.logger, TAG, "Error ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a high-priority, auto-cancelling notification whose tap opens NewMainActivity with
     * whichever of nid, oid and number were present. It does nothing while Play Services are
     * available.
     */
    fun showNotification(messageBody: String, title: String, nid: Int?, oid: Int?, number: String) {
        if (PushBridge.isPlayServicesUnavailable()) {
            AppLogger.log(DeviceUtils.logger,  TAG, "sendNotification")
            // The channel id comes from resources and the same id is registered below, so the
            // notification always targets the channel created here.
            val channelId = getString(R.string.notification_id)

            // Epoch seconds serve as both the notification id and the request code. For example,
            // 2,200,000,000,000 ms gives 2,200,000,000 s, which modulo 2,147,483,647 is
            // 52,516,353. Two posts in the same second reuse the id, so the second replaces the
            // first.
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
                // The helper is initialised before the channel is built. Re-registering an
                // existing channel id keeps its user-chosen settings, so doing this on every post
                // is harmless.
                NotificationChannelHelper.init()
                val channel: NotificationChannel = NotificationChannelHelper.createChannel(
                    channelId,
                    getString(R.string.notification_channel_name)
                )
                notificationManager.createNotificationChannel(channel)
            }

            notificationManager.notify(id, notificationBuilder.build())

            // This is logged only after notify returns, so if it is missing from the log, a step
            // above threw into the caller's catch.
            AppLogger.log(DeviceUtils.logger, TAG, "notify OK")
        }
    }

    companion object {
        private const val TAG = "Intent EXTRAS"
    }
}
