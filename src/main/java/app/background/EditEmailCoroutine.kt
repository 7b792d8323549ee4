/*
 * Opens the edit-email sub-screen over the InsetsListener host. It hides the news icons, dismisses
 * the current fragment, adds a new EditEmailFragment that slides in from the right, marks a
 * sub-screen as open and sets the title.
 */
package app.background

import app.ui.EditEmailFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.R

class EditEmailCoroutine(private val fragment: InsetsListener) {
    fun run() {
        // Any exception from hiding the news icons is swallowed so the screen still opens.
        try {
            fragment.newsPanel?.hideNewsIcons()
        } catch (e: Exception) {
        }
        fragment.dismissFragment(fragment.currentFragment)
        fragment.editEmailFragment = EditEmailFragment()
        val fragmentManager = fragment.getChildFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
        val _editEmailFragment = fragment.editEmailFragment!!
        // add is used rather than replace, so anything still in the container stays beneath the
        // new fragment.
        transaction.add(R.id.fragment_container, _editEmailFragment, "edit_email_fragment")
        transaction.commit()
        fragment.setSubScreenOpened(true)
        val _activity = fragment.activity as NewMainActivity
        val title = fragment.getString(R.string.edit_email_title)
        NewMainActivity.updateTitle(8, title, null, _activity, false)
    }
}
