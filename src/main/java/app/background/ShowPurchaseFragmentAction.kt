/*
 * Switches to the end step and stacks a RememberFragment over content_frame with a slide-up entry.
 * It then shows the toolbar with a title chosen from the selected operation's type. Type 0 gets
 * the period purchase title, and any other type gets the rides title. Failures go to
 * handleRequestError only while the scope is still active.
 */
package app.background

import app.ui.RememberFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

class ShowPurchaseFragmentAction(
    private val scope: CoroutineScope,
    private val fragment: CardNavigationFragment,
) : Runnable {
    override fun run() {
        CardNavigationFragment.navigateMainTab(fragment, fragment.stepEnd)
        try {
            // Kept in sheetFragment so the navigation fragment holds a reference to the stacked
            // screen.
            fragment.sheetFragment = RememberFragment()
            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_up, R.anim.stay)
            transaction.add(R.id.content_frame, fragment.sheetFragment!!, "purchase_fragment")
            transaction.commit()
            fragment.setMainToolbarVisible(true)
            NewMainActivity.showToolbarTitle(
                8,
                if (fragment.sharedCardInfoViewModel.selectedOperation!!.type == 0) {
                    fragment.getString(R.string.purchase_period_title)
                } else {
                    fragment.getString(R.string.purchase_rides_title)
                }, null, fragment.activity as NewMainActivity, false
            )
        } catch (e: Exception) {
            // Errors are only reported while the launching scope is still alive
            if (scope.coroutineContext.isActive) {
                fragment.handleRequestError(e)
            }
        }
    }
}
