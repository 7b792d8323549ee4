package app.background

import app.ui.ProfileFragment
import app.ui.clearUserDataCoroutine
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The profile menu's logout: the device is unlinked and the local cards, keys and user data are
 * cleared (clearUserDataCoroutine); once done the app starts again at the splash, signed out.
 */
class LogoutCoroutine(private val fragment: ProfileFragment, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val model = fragment.settingsViewModel
        val activity = fragment.activity as NewMainActivity
        scope.clearUserDataCoroutine(model)
        if (model.analyticsEnabled.value == true) activity.showSplash()
    }
}
