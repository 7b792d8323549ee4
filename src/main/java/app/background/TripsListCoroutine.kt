/*
 * Shows the trips history screen in FastPayActivity. It detaches the primary fragment, replaces
 * the container with a new HistoryScreen that fades in, makes navigation visible and sets the
 * trips history title.
 */
package app.background

import app.ui.HistoryScreen
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.R

class TripsListCoroutine(private val activity: FastPayActivity) {
    fun run() {
        // The primary fragment is detached before the new screen is built.
        activity.detachFragment(activity.primaryFragment, null)
        // Every failure while building or showing the trips list is passed on to the caller
        // of run.
        try {
            // The new screen is kept in activity.historyFragment, and that same field is what gets
            // committed below.
            activity.historyFragment = HistoryScreen()
            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.screen_fade_in,
                R.anim.screen_hold)
            val historyFragment = activity.historyFragment!!
            val tag = "trips_list_fragment"
            transaction.replace(R.id.fragment_container, historyFragment, tag)
            transaction.commit()
            activity.setNavigationVisible(true)
            val title = activity.getString(R.string.trips_history_title)
            activity.showTitle(title, null, false)
        } catch (e: Exception) {
            throw e
        }
    }
}
