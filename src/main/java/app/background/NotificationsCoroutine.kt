/*
 * Opens the notification settings sub-screen. It hides the news icons, dismisses the current
 * fragment, adds a NotificationSettingsFragment that slides in from the right, marks a sub-screen
 * as open and sets the notifications title.
 */
package app.background

import app.ui.NotificationSettingsFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.R

class NotificationsCoroutine(private val fragment: InsetsListener) {
    fun run() {
        // Exceptions from hiding the news icons are swallowed so the settings screen still opens.
        try {
            fragment.newsPanel?.hideNewsIcons()
        } catch (e: Exception) {
        }
        fragment.dismissFragment(fragment.currentFragment)
        fragment.notificationsFragment = NotificationSettingsFragment()
        val fragmentManager = fragment.getChildFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
        val _notificationFragment = fragment.notificationsFragment!!
        // The fragment is added, not replaced, under the tag edit_notifications_fragment.
        transaction.add(R.id.fragment_container, _notificationFragment, "edit_notifications_fragment")
        transaction.commit()
        fragment.setSubScreenOpened(true)
        val _activity = fragment.activity as NewMainActivity
        val title = fragment.getString(R.string.notifications_title)
        NewMainActivity.updateTitle(8, title, null, _activity, false)
    }
}
