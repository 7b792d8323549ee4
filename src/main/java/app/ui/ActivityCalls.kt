package app.ui

import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.rustore.sdk.review.RuStoreReviewManager

// The activities' members as the dispatchers and the issue sheets call them, on what they do here.

/** The menu section [code] (15 settings …), as navigateByCode. */
fun NewMainActivity.Companion.openSection(code: Int, tag: Any?, payment: Any?, activity: NewMainActivity, animate: Boolean) =
    activity.navigateByCode(code)

/** The Transport tab on the card [number]. */
fun NewMainActivity.Companion.openCardAction(action: Int, number: String?, payment: Any?, activity: NewMainActivity, animate: Boolean) =
    activity.openCardScreen(cardNumber = number)

/** The start screen: the splash, which loads the service's data again. */
fun NewMainActivity.Companion.openStartScreen(activity: NewMainActivity, animate: Boolean, mode: Int) = activity.showSplash(animate)

/** The main screen again, on the default tab. */
fun NewMainActivity.reloadMain(refresh: Boolean, animate: Boolean) = selectDefaultTab()

/** The Transport tab on the user's card (the reader's and the card list's card argument). */
fun NewMainActivity.openCard(card: Int, fromReader: Boolean) = openCardScreen()

/** The bottom navigation rebuilt for the user's cards (after an issue). */
fun NewMainActivity.updateNavigation() = buildNavigationMenu(false)

fun FastPayActivity.updateNavigation(visible: Boolean) = setNavigationVisible(visible)

/** The activity holds no RuStore review manager in this build. */
val NewMainActivity.ruStoreReviewManager: RuStoreReviewManager? get() = null

/** A failed RuStore review request (kind 22): the review is skipped. */
class IndexedListener(val kind: Int) : ru.rustore.sdk.core.tasks.OnFailureListener {
    override fun onFailure(throwable: Throwable) {}
}

/** Whether the reader returns to a main screen: this version has none apart from the tabs. */
fun app.settings.AppConfig.shouldOpenMain() = false

/** Fast pay's amount step (the operation picker's branch, which nothing here starts). */
fun FastPayActivity.showAmountSelection(fromBack: Boolean) {}

/** The height the virtual-card panel's sheets (BLE pay, issue banner, edit) take as their minimum: the content's, as the drawer sheet's. */
fun NewMainActivity.getThemeColor(): Int = contentContainer?.height ?: 0

/** The action bar back (the virtual-card panel leaving). */
fun NewMainActivity.showToolbar(visible: Boolean, animate: Boolean) = setToolbarVisible(visible)
