package main

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import screens.NewsFragment
import util.Utils

/**
 * Opens the news of a push notification (the "nid" extra), of a news link or of the news icons:
 * that news item, or the news list when the id is not above 0 (-1 means none was given).
 */
class NotificationTask(
    private val activity: NewMainActivity,
    private val notificationId: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Utils.log("Intent EXTRAS", "notification $notificationId")
        try {
            val fragment = NewsFragment(notificationId)
            activity.newsFragment = fragment
            activity.openMenuScreen(fragment, "news_fragment", activity.getString(R.string.news_item_name))
        } catch (_: Exception) {
        }
        activity.hideLoading()
    }
}
