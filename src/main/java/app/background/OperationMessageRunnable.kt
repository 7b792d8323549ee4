/*
 * Hides the activity's operation message view, and the mode given at construction decides whether
 * this happens instantly or animated. Any exception in either branch is swallowed, so the view may
 * simply stay visible.
 */
package app.background

import android.view.Gravity
import android.view.View
import androidx.transition.Slide
import androidx.transition.TransitionManager
import ru.cyvezo.transport.activity.NewMainActivity

class OperationMessageRunnable(private val activity: NewMainActivity, private val mode: Int) :
    Runnable {
    override fun run() {
        when (mode) {
            // Mode 0 hides the operation message at once
            0 -> {
                try {
                    activity.operationMessage.visibility = View.GONE
                } catch (e: Exception) {
                }
            }

            // Any other mode slides the operation message out towards the top
            else -> {
                try {
                    // The 600 ms Slide targets only the message view.
                    val slide = Slide(Gravity.TOP)
                    slide.setDuration(600L)
                    slide.addTarget(activity.operationMessage)
                    // beginDelayedTransition must be called before the visibility change so that
                    // the change under rootGroup is animated rather than applied at once.
                    TransitionManager.beginDelayedTransition(activity.rootGroup, slide)
                    activity.operationMessage.visibility = View.GONE
                } catch (e: Exception) {
                }
            }
        }
    }
}
