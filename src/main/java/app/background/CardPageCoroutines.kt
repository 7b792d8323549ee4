package app.background

import android.view.View
import androidx.fragment.app.Fragment
import app.map.tags.OperationCoroutine
import app.settings.FeatureFlags
import app.ui.AmountFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.R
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

/**
 * The amount page of the product chosen (the card screen's optionsFragment); back from the pages
 * after it ([fromBack]) shows it again.
 */
class AmountSelectionCoroutine(val fragment: CardNavigationFragment, val fromBack: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        CardNavigationFragment.navigateMainTab(fragment, fragment.stepEnd)
        try {
            fragment.optionsFragment = AmountFragment()
            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(if (fromBack) R.anim.screen_hold else R.anim.screen_fade_in, R.anim.screen_hold)
            transaction.replace(R.id.fragment_container, fragment.optionsFragment!!, "amount_fragment")
            transaction.commit()
            fragment.setMainToolbarVisible(true)
            NewMainActivity.showToolbarTitle(8, fragment.getString(R.string.payment_title), null, fragment.activity as NewMainActivity, false)
        } catch (e: Exception) {
            if (scope.isActive) fragment.handleRequestError(e)
        }
    }
}

/*
 * Steps of the card screen that open the pages of the tickets and the card's info, and a reload of
 * the virtual card. Those pages are not in the build yet, so these steps open nothing.
 */

class TicketsCoroutine(val fragment: CardNavigationFragment, val fromBack: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

class CardInfoCoroutine(val fragment: CardNavigationFragment, val fromBack: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

/**
 * The card a payment came back for (the card screen opened with its PaymentData): while the
 * operation still waits for its payment and cards are read by NFC, the NFC page shows with the note
 * about the waiting operation; otherwise the card is checked again and its balance page opens, which
 * shows the operation's result.
 */
class CardDataCoroutine(val fragment: CardNavigationFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val shared = fragment.getSharedCardInfoViewModel()
        try {
            val created = shared.createdOperation
            val operation = created?.let { withContext(Dispatchers.IO) { OperationCoroutine(shared.cityExport.operationRepository, it.id) } }
            if (operation?.status == 1 && FeatureFlags.isNfcMode()) {
                CardNfcCoroutine(fragment, null, false).run()
                fragment.childFragmentManager.executePendingTransactions()
                (fragment.activity as NewMainActivity).showWaitingOperationNotification(operation.id.toString(), null)
                return
            }
            val results = withContext(Dispatchers.IO) { shared.cityExport.repository.checkCard(shared.card) }
            shared.setCardInfo(results, emptyList())
            BalanceCoroutine(fragment, false).run()
        } catch (e: Exception) {
            if (scope.isActive) fragment.handleRequestError(e)
        }
    }
}

/** Also LiveDataObserver's branches above 12 (a splash that observes a connection flag; this splash observes none). */
class ReloadCoroutine(val fragment: Fragment, val silent: Boolean = false) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
