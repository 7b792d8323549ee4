package main

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Click actions of the main activity: kind 0 the action of the scan-card notice (opens the camera
 * scanner for a card number), kind 1 the profile icon of the home toolbar (opens the profile).
 */
class ActivityActions(private val activity: NewMainActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.openScanner(0)
            else -> activity.openProfileTab()
        }
    }
}
