/*
 * Click handler whose index picks the action: 0 opens the new main activity, and any other index
 * dismisses the host's current dialog, ignoring any failure, then starts the main flow.
 */
package app.background

import android.view.View
import ru.cyvezo.transport.activity.BaseActivity

class ActivityClickListener(
    val fragment: SplashFragment,
    val index: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (index) {
            0 -> {
                fragment.openNewMainActivity()
            }
            else -> {
                try {
                    (fragment.activity as BaseActivity).currentDialog?.dismiss()
                } catch (e: Exception) { }

                fragment.startMainFlow()
            }
        }
    }
}
