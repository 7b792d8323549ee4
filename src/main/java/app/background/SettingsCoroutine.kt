/*
 * Replaces the profile's current child page with a new settings page, keeps a reference to it on
 * the fragment, marks a sub-screen as open and sets the activity title.
 */
package app.background

import app.ui.ProfileFragment
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import screens.SettingsFragment

/** The profile menu's settings entry: the settings page over the profile. */
class SettingsCoroutine(private val fragment: ProfileFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The current child page is dismissed before the new page is added.
        fragment.dismissFragment(fragment.currentFragment)
        val settings = SettingsFragment()
        fragment.settingsFragment = settings
        // The page slides in from the right over held content and is tagged settings_fragment.
        fragment.childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
            .add(R.id.fragment_container, settings, "settings_fragment")
            .commit()
        fragment.setSubScreenOpened(true)
        NewMainActivity.updateTitle(8, fragment.getString(R.string.settings_title), null, fragment.activity as NewMainActivity, false)
    }
}
