/*
 * Shows the balance screen in the card navigation fragment's child container, then turns the main
 * toolbar on and sets the balance title. run first moves the main tab to fragment.stepEnd. It then
 * either replaces the container with a new BalanceCardFragment, or only swaps which of two
 * existing fragments is shown. The new fragment is stored in fragment.transferFragment, so a later
 * run with returning set finds it there.
 */
package app.background

import app.ui.BalanceCardFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.R

class BalanceCoroutine(
    private val fragment: CardNavigationFragment,
    private val returning: Boolean
) {
    fun run() {
        CardNavigationFragment.navigateMainTab(fragment, fragment.stepEnd)
        // The locals are filled crosswise: transferFragment holds fragment.infoFragment and
        // infoFragment holds fragment.transferFragment, and the hide/show branch below works on
        // these locals.
        val transferFragment = fragment.infoFragment
        val infoFragment = fragment.transferFragment
        // The swap branch runs only when returning is true, the local transferFragment exists and
        // is visible, and infoFragment exists and is hidden; any other case, including every
        // non-returning call, builds a new fragment.
        if (!returning || transferFragment == null || !transferFragment.isVisible() || infoFragment == null || !infoFragment.isHidden()) {
            // When returning, the new screen gets the current card from the shared card info view
            // model; otherwise it gets null.
            val balanceFragment = BalanceCardFragment(
                if (returning) fragment.getSharedCardInfoViewModel().currentCard else null
            )
            fragment.transferFragment = balanceFragment
            val childFragmentManager = fragment.childFragmentManager
            var resId: Int
            if (returning) {
                val fragmentTransaction = childFragmentManager.beginTransaction()
                val enterAnimation = R.anim.screen_slide_out_right
                val exitAnimation = R.anim.screen_hold
                // setCustomAnimations takes enter first, so the entering fragment uses screen_hold
                // and the leaving one screen_slide_out_right, despite the variable names.
                fragmentTransaction.setCustomAnimations(exitAnimation, enterAnimation)
                resId = R.id.fragment_container
                val tag = "balance_fragment"
                fragmentTransaction.replace(resId, balanceFragment, tag)
                fragmentTransaction.commit()
            } else {
                val fragmentTransaction = childFragmentManager.beginTransaction()
                resId = R.anim.screen_fade_in
                val enterAnimation = R.anim.screen_hold
                fragmentTransaction.setCustomAnimations(resId, enterAnimation)
                val tag = "balance_fragment"
                fragmentTransaction.replace(R.id.fragment_container, balanceFragment, tag)
                fragmentTransaction.commit()
            }
        } else {
            val fragmentTransaction = fragment.childFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(
                R.anim.screen_hold,
                R.anim.screen_fade_out)
            fragmentTransaction.hide(transferFragment)
            fragmentTransaction.show(infoFragment)
            fragmentTransaction.commit()
        }
        // This runs after both branches, so the toolbar is shown whether the fragment was replaced
        // or only swapped.
        fragment.setMainToolbarVisible(true)
        val _activity = fragment.activity as NewMainActivity
        val title = fragment.getString(R.string.balance_title)
        NewMainActivity.updateTitle(8, title, null, _activity, false)
    }
}
