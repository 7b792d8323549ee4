package screens

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Edge-to-edge insets of the main activity (API 35 and above draw behind the system bars). kind 2
 * is the activity's content: the root group takes the side insets, and the bottom navigation is
 * padded by the navigation bar so its items stay above it. The status bar is painted and padded by
 * the decor's own listener. The insets are passed on unconsumed.
 */
class InsetsApplier(private val activity: NewMainActivity, private val kind: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            else -> {
                try {
                    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    if (view === activity.rootGroup) {
                        view.setPadding(bars.left, 0, bars.right, 0)
                    }
                    val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    activity.navigation.setPadding(0, 0, 0, navigationBars.bottom)
                } catch (e: Exception) {
                }
            }
        }
        return insets
    }
}
