package main

import androidx.fragment.app.DialogFragment
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Posted to the UI thread before a screen change. kind 0 dismisses every dialog fragment the
 * activity shows; the menu and city sheets are dismissed by the activity itself beforehand.
 */
class CloseDialogsRunnable(private val activity: NewMainActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            else -> {
                try {
                    // A dialog whose state is already saved cannot be dismissed normally, so the
                    // state loss is allowed.
                    for (fragment in activity.supportFragmentManager.fragments) {
                        if (fragment is DialogFragment && fragment.isAdded) {
                            fragment.dismissAllowingStateLoss()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
