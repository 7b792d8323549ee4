/*
 * Opens the account screen from the menu: a new AccountFragment is stored on the activity and
 * shown under the account title, and then the loading overlay is hidden.
 */
package main

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import screens.AccountFragment

/** Opens the account screen (menu section 12): the user's payments and operations. */
class AccountTask(private val activity: NewMainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val fragment = AccountFragment()
            activity.accountFragment = fragment
            activity.openMenuScreen(fragment, "account_fragment", activity.getString(R.string.account_title))
        } catch (_: Exception) {
        }
        // This call sits outside the try, so the overlay is hidden even when opening the screen
        // fails.
        activity.hideLoading()
    }
}
