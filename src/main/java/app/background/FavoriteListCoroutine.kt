/*
 * Opens the favorite cards list as a sub-screen of the InsetsListener host. It hides the news
 * icons, dismisses the current fragment and prepares the favorite list. It then adds a
 * CardListOwner fragment sliding in from the right, flags the sub-screen as open and sets a title
 * looked up by key.
 */
package app.background

import app.adapters.CardListOwner
import app.settings.SecureSettings
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.R

class FavoriteListCoroutine(private val fragment: InsetsListener) {
    fun run() {
        // A failure while hiding the news icons is ignored and does not stop the list from
        // opening.
        try {
            fragment.newsPanel?.hideNewsIcons()
        } catch (e: Exception) {
        }
        fragment.dismissFragment(fragment.currentFragment)
        // prepareFavoriteList runs after the old fragment is dismissed and before the list
        // fragment is created.
        fragment.prepareFavoriteList()
        fragment.favoriteListFragment = CardListOwner()
        val fragmentManager = fragment.getChildFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
        val _favoriteFragment = fragment.favoriteListFragment!!
        // add keeps anything left in the container beneath the list.
        transaction.add(R.id.fragment_container, _favoriteFragment, "favorite_list_fragment")
        transaction.commit()
        fragment.setSubScreenOpened(true)
        val _activity = fragment.activity as NewMainActivity
        val context = fragment.requireContext()
        val title = fragment.getString(SecureSettings.getStringResId(context, "appBarTitleFavoriteCards"))
        NewMainActivity.updateTitle(8, title, null, _activity, false)
    }
}
