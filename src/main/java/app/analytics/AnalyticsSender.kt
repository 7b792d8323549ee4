package app.analytics

import android.content.Context
import app.settings.AppLogger
import app.update.AnalyticsEvent

/**
 * Reports update-flow events. The events belong to the store's analytics, which the app has no
 * channel to, so they go to the app's log with the package they concern.
 */
object AnalyticsSender {

    @JvmStatic
    fun send(context: Context, packageName: String, event: AnalyticsEvent) {
        AppLogger.log("UPDATE APP", "${event.name} $packageName ${event.params}")
    }
}
