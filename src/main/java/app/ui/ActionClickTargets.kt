package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import app.adapters.CardListOwner
import app.background.CardNavigationFragment
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel

// The screens ActionClickListener's favourite-delete branches name, under their names here.
fun BalanceCardFragment.getFavoriteViewModel() = favoriteViewModel
typealias FavoriteCardsOwner = CardListOwner
fun CardListOwner.getFavoriteViewModel() = favoriteCardsViewModel

/** Makes the card the default one (ActionClickListener kinds 6 and 9). */
class VirtualCardSelectAction(private val model: VirtualCardViewModel, private val card: String, unused: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = model.selectCard(card)
}

/*
 * Targets of ActionClickListener's branches from other versions of the app (a pay-method list,
 * fast-pay card lists): nothing here creates them, so they hold only the members those branches use.
 */
class PaymethodSelectAction(model: PaymethodListFragmentViewModel, method: PaymethodItem, unused: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

interface PaymentCardSelection {
    fun selectCard(card: String?)
}

abstract class VirtualCardFragment : Fragment() {
    abstract fun getPaymentViewModel(): PaymentCardSelection
}

abstract class TransportVirtualCardFragment : Fragment() {
    abstract fun getPaymentViewModel(): PaymentCardSelection
}

abstract class CardsListFragment : Fragment() {
    abstract fun getVirtualCardViewModel(): VirtualCardViewModel
}

fun CardNavigationFragment.Companion.onCardSelected(fragment: CardNavigationFragment) {}
