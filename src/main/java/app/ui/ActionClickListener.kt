package app.ui

import android.view.View
import androidx.lifecycle.viewModelScope
import app.adapters.CardListAdapter
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/**
 * One listener serves many click actions, chosen by kind. Each branch casts owner, argument and
 * sheet to its own types, so a caller must pass the types its kind expects or onClick throws
 * ClassCastException.
 */
class ActionClickListener(
    val owner: Any?,
    val kind: Int,
    val argument: Any?,
    val sheet: Any?
) : View.OnClickListener {

    /**
     * Fixes kind at 10, which falls into the else branch. There argument is only tested for
     * emptiness and sheet carries the card number.
     */
    constructor(argument: String?, owner: CardListAdapter, sheet: String?) : this(owner, 10, argument, sheet)

    /** A dialog button with no argument (DialogClickListener(dialog, kind)). */
    constructor(owner: Any?, kind: Int) : this(owner, kind, null, null)

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                (owner as CardOperationsHost).getFavoriteViewModel().removeCard(argument as String?)
                (sheet as PromoDialog).dismiss()
            }
            2 -> {
                ((owner as CardBalancePagerAdapter).viewModel as FavoriteCardsViewModel).removeCard(argument as String?)
                (sheet as PromoDialog).dismiss()
            }
            3 -> {
                (owner as FavoriteCardsOwner).getFavoriteViewModel().removeCard((argument as FavoriteCardItem).number)
                (sheet as PromoDialog).dismiss()
            }
            5 -> {
                val model = (owner as PaymethodDialogFragment).viewModelLazy.value as PaymethodListFragmentViewModel
                val method = argument as PaymethodItem
                model.viewModelScope.launch(block = PaymethodSelectAction(model, method, null))
                (sheet as PromoDialog).dismiss()
            }
            6 -> {
                val model = (owner as CardBalancePagerAdapter).viewModel as VirtualCardViewModel
                val card = argument as String
                model.viewModelScope.launch(block = VirtualCardSelectAction(model, card, null))
                (sheet as PromoDialog).dismiss()
            }
            7 -> {
                val fragment = owner as VirtualCardFragment
                // Hiding progress is best effort. A detached fragment or a host that is not
                // FastPayActivity only skips this step.
                try {
                    (fragment.activity as FastPayActivity).showProgress(false)
                } catch (exception: Exception) {
                }
                val phone = argument as String?
                fragment.getPaymentViewModel().selectCard(phone)
                (sheet as PromoDialog).dismiss()
            }
            8 -> {
                val fragment = owner as TransportVirtualCardFragment
                // requireParentFragment throws if this fragment is not nested, and the parent must
                // be a TransportCardFragment. The parent is notified before the card is selected.
                val fast = fragment.requireParentFragment() as TransportCardFragment
                TransportCardFragment.onCardSelected(fast)
                val phone = argument as String?
                fragment.getPaymentViewModel().selectCard(phone)
                (sheet as PromoDialog).dismiss()
            }
            9 -> {
                val model = (owner as CardsListFragment).getVirtualCardViewModel()
                val card = argument as String
                model.viewModelScope.launch(block = VirtualCardSelectAction(model, card, null))
                (sheet as PromoDialog).dismiss()
            }
            else -> {
                // A null or empty argument makes the click do nothing.
                if (!(argument as String?).isNullOrEmpty()) {
                    val adapter = owner as CardListAdapter
                    val cardNumber = sheet as String?
                    val status = adapter.statusCodes[cardNumber]
                    // Only cards that answered 200 and are neither pending nor blocked are passed on
                    if (status != null && status == 200) {
                        // A card with no entry in these maps is neither pending nor blocked,
                        // because only an explicit true stops the click.
                        val isPendingDeactivate = adapter.pendingDeactivation[cardNumber]
                        if (isPendingDeactivate != true && adapter.blockedCards[cardNumber] != true) {
                            // If no onCardClick is set, the click has no effect.
                            adapter.onCardClick?.invoke(cardNumber)
                        }
                    }
                }
            }
        }
    }
}
