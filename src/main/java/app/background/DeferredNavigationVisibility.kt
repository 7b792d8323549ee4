package app.background

import ru.cyvezo.transport.activity.NewMainActivity

class DeferredNavigationVisibility(
    private val visible: Boolean,
    private val activity: NewMainActivity,
    private val animate: Boolean
) : Runnable {
  override fun run() {
    // `&&` binds tighter than `||`. Not visible, or nonzero keyboardInset without animate, posts 4;
    // otherwise 3.
    if (!visible || activity.keyboardInset != 0 && !animate) {
        activity.navigation.post(NavigationVisibilityRunnable(activity, 4))
        return
    }
    activity.navigation.post(NavigationVisibilityRunnable(activity, 3))
  }
}
