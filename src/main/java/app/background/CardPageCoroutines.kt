package app.background

import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity

/** The purchase page the card screen stacks over its content (ShowPurchaseFragmentAction). */
typealias SheetFragment = app.ui.RememberFragment

/** The card screen's loading ends: its progress and the activity's loading overlay go. */
class StopLoadingCoroutine(private val fragment: CardNavigationFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.progressView?.visibility = View.GONE
        (fragment.activity as? NewMainActivity)?.hideLoading()
    }
}

/*
 * Steps of the card screen that open the pages of the top-up and payment jobs (the amount, the
 * tickets, the card's info, the card a payment came back for) and a reload of the virtual card.
 * Those pages are not in the build yet, so these steps open nothing.
 */

class AmountSelectionCoroutine(val fragment: CardNavigationFragment, val fromBack: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

class TicketsCoroutine(val fragment: CardNavigationFragment, val fromBack: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

class CardInfoCoroutine(val fragment: CardNavigationFragment, val fromBack: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

class CardDataCoroutine(val fragment: CardNavigationFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

/** Also LiveDataObserver's branches above 12 (a splash that observes a connection flag; this splash observes none). */
class ReloadCoroutine(val fragment: Fragment, val silent: Boolean = false) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
