package app.background

import ru.cyvezo.transport.activity.NewMainActivity

class NavigationVisibilityRunnable2(
    private val animate: Boolean,
    private val activity: NewMainActivity,
    private val force: Boolean
) : Runnable {
  override fun run() {
    // `&&` binds tighter than `||`. No animation, or nonzero keyboardInset without force, posts 4;
    // otherwise 3.
    if (!animate || activity.keyboardInset != 0 && !force) {
        activity.navigation.post(NavigationVisibilityRunnable(activity, 4))
        return
    }
    activity.navigation.post(NavigationVisibilityRunnable(activity, 3))
  }
}
