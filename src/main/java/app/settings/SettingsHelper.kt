package app.settings

import androidx.fragment.app.FragmentActivity
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The NFC reading of a screen's activity: setup turns the main activity's reader mode on, as a
 * screen that waits for a card held to the phone needs; refresh does it again once NFC is back.
 */
object SettingsHelper {
    fun setup(activity: FragmentActivity) {
        (activity as? NewMainActivity)?.enableReaderMode()
    }

    fun refresh(activity: FragmentActivity) = setup(activity)
}
