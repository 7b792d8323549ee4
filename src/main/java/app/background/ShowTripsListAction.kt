/*
 * Moves the card navigation fragment to its start step and adds a HistoryScreen on top of
 * content_frame, sliding in from the right. It then shows the main toolbar with the route list
 * title.
 */
package app.background

import android.util.Log
import app.ui.HistoryScreen
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Switches to the start step and stacks the trips list. It takes no scope, so failures are only
 * logged.
 */
class ShowTripsListAction(
    private val fragment: CardNavigationFragment,
) : Runnable {
    override fun run() {
        // Navigation runs before the try, so only failures in building, committing or titling the
        // screen are logged, and a failure here propagates to the caller.
        CardNavigationFragment.navigateMainTab(fragment, fragment.stepStart)
        try {
            fragment.historyFragment = HistoryScreen()
            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_right, R.anim.stay)
            transaction.add(R.id.content_frame, fragment.historyFragment!!, "trips_list_fragment")
            transaction.commit()
            fragment.setMainToolbarVisible(true)
            NewMainActivity.showToolbarTitle(
                8,
                fragment.getString(R.string.route_list_title),
                null,
                fragment.activity as NewMainActivity,
                false
            )
        } catch (e: Exception) {
            Log.e("ShowTripsListAction", "Failed to show trips list screen", e)
        }
    }
}
