/*
 * Restores the home screen's map view: it refreshes the layout, removes any overlay child fragment
 * with a hold-then-fade animation, turns off the up arrow and titles the toolbar with the selected
 * map name.
 */
package app.ui

import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.R
import screens.HomeFragment

class RegionMapRefresher(private val fragment: HomeFragment) {

    fun refresh() {
        try {
            fragment.closeButton = true
            fragment.refreshLayout()
            val overlayFragment = fragment.overlayFragment
            if (overlayFragment != null) {
                val transaction = fragment.childFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.screen_hold, R.anim.screen_fade_out)
                transaction.remove(overlayFragment)
                transaction.commit()
            }
            (fragment.activity as NewMainActivity).setHomeAsUpEnabled(false)
            val mainActivity = fragment.activity as NewMainActivity
            val mapName = fragment.regionMapViewModel.value.selectedMapName.value
            // A missing map name gives an empty title; any exception ends the remaining steps
            // silently.
            mainActivity.setToolbarTitle(mapName ?: "", true, null, true)
        } catch (e: Exception) {
        }
    }
}
