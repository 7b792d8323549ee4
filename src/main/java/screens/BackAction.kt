package screens

import androidx.activity.OnBackPressedCallback
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The back callback of the main activity's dispatcher (kind 23). Back is handled by the activity's
 * onBackPressed, which walks its screens from the splash to the exit confirmation.
 */
class BackAction(private val activity: NewMainActivity, private val kind: Int) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        when (kind) {
            else -> {
                @Suppress("DEPRECATION")
                activity.onBackPressed()
            }
        }
    }
}
