package main

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import screens.SettingsFragment
import kotlin.coroutines.Continuation

/**
 * Opens the settings screen (menu section 15). completion is the continuation the compiled
 * coroutine took; the task is started with launch, which passes none, so it is not used.
 */
class SettingsTask(
    private val activity: NewMainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fragment = SettingsFragment()
            activity.settingsFragment = fragment
            activity.openMenuScreen(fragment, "settings_fragment", activity.getString(R.string.setting_title))
        } catch (_: Exception) {
        }
        activity.hideLoading()
    }
}
