package main

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity
import util.Utils

/**
 * Opens the screen of a push notification (the "nid" extra): the home screen, which lists the
 * notifications; without a home tab the default tab. A notification id of -1 means none was
 * given.
 */
class NotificationTask(
    private val activity: NewMainActivity,
    private val notificationId: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Utils.log("Intent EXTRAS", "notification $notificationId")
        try {
            activity.openDefaultTab()
        } catch (_: Exception) {
        }
        activity.hideLoading()
    }
}
