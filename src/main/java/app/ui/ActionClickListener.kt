/*
 * Dispatches a click to one of eleven behaviours picked by kind, casting owner, argument and sheet
 * to whatever that kind expects. Kinds 0, 2 and 3 remove a favorite card. Kinds 1, 5, 6 and 9
 * launch a selection coroutine in a view model's scope. Kind 4 routes a fixed deeplink, kinds 7
 * and 8 pick a payment card, and any other kind handles a card-list tap. Every kind from 0 to 9
 * dismisses or hides the AlertDialogBuilder passed as sheet, and a wrong owner, argument or sheet
 * type for the chosen kind fails with ClassCastException at click time.
 */
package app.ui

import android.view.View
import androidx.lifecycle.viewModelScope
import app.adapters.CardListAdapter
import app.fragments.TransportCardFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.R

class ActionClickListener(
    val owner: Any?,
    val kind: Int,
    val argument: Any?,
    val sheet: Any?
) : View.OnClickListener {

    /**
     * The argument order differs from the primary constructor: owner is the CardListAdapter and
     * sheet carries the card number. Kind is fixed at 10, which matches no numbered branch, so
     * onClick always takes the card-list tap path.
     */
    constructor(argument: String?, owner: CardListAdapter, sheet: String?) : this(owner, 10, argument, sheet)

    /** A dialog button with no argument (DialogClickListener(dialog, kind)). */
    constructor(owner: Any?, kind: Int) : this(owner, kind, null, null)

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                (owner as CardOperationsHost).getFavoriteViewModel().removeCard(argument as String?)
                (sheet as AlertDialogBuilder).dismiss()
            }
            1 -> {
                val model = (owner as AppChoiceDialogFragment).viewModelLazy.value as DeviceListFragmentViewModel
                val app = (argument as AppItem).id
                // The attach runs in the view model's scope and the dialog is dismissed at once
                // without waiting, so the work outlives the dialog and stops only if the view
                // model is cleared.
                model.viewModelScope.launch(block = DeviceAttachAction(model, app, null))
                (sheet as AlertDialogBuilder).dismiss()
            }
            2 -> {
                ((owner as CardBalancePagerAdapter).viewModel as FavoriteCardsViewModel).removeCard(argument as String?)
                (sheet as AlertDialogBuilder).dismiss()
            }
            3 -> {
                (owner as FavoriteCardsOwner).getFavoriteViewModel().removeCard((argument as FavoriteCardItem).number)
                (sheet as AlertDialogBuilder).dismiss()
            }
            4 -> {
                val model = argument as ServicesViewModel
                val url = "https://cards.example/virtualnaya-transportnaya-karta/"
                // If the inner-deeplink check throws, the sheet is hidden and the click ends
                // without routing the link or showing an error.
                val routable = try {
                    DeeplinkRouter.isInnerDeeplink(url)
                } catch (exception: Exception) {
                    (sheet as AlertDialogBuilder).hide(false)
                    return
                }
                val activity = owner as NewMainActivity
                // Any exception thrown during routing is swallowed, so the sheet is still hidden
                // afterwards.
                try {
                    // Links that are not inner are matched by exact url against the view model's
                    // current service list, and a missing list counts as empty. A miss, or a link
                    // that is not a service link, shows the unavailable-service error.
                    if (!routable) {
                        if (DeeplinkRouter.isServiceDeeplink(url)) {
                            // Looks up the service whose url matches the deeplink
                            var service: ServiceItem? = null
                            try {
                                val items = (model.services.value as List<*>?) ?: emptyList<Any?>()
                                service = items.firstOrNull { url == (it as ServiceItem).url } as ServiceItem?
                            } catch (exception: Exception) {
                            }
                            if (service != null) {
                                (App.currentActivity as NewMainActivity).openService(service)
                            } else {
                                (App.currentActivity as NewMainActivity).showErrorDialog(activity.getString(R.string.service_unavailable))
                            }
                        } else {
                            (App.currentActivity as NewMainActivity).showErrorDialog(activity.getString(R.string.service_unavailable))
                        }
                    } else {
                        // Inner links go to the router together with the current activity, and a
                        // false result shows the same unavailable-service error.
                        val processed = DeeplinkRouter.process(url, App.currentActivity as NewMainActivity)
                        if (!processed) {
                            (App.currentActivity as NewMainActivity).showErrorDialog(activity.getString(R.string.service_unavailable))
                        }
                    }
                } catch (exception: Exception) {
                }
                (sheet as AlertDialogBuilder).hide(false)
            }
            5 -> {
                val model = (owner as PaymethodDialogFragment).viewModelLazy.value as PaymethodListFragmentViewModel
                val method = argument as PaymethodItem
                model.viewModelScope.launch(block = PaymethodSelectAction(model, method, null))
                (sheet as AlertDialogBuilder).dismiss()
            }
            6 -> {
                val model = (owner as CardBalancePagerAdapter).viewModel as VirtualCardViewModel
                val card = argument as String
                model.viewModelScope.launch(block = VirtualCardSelectAction(model, card, null))
                (sheet as AlertDialogBuilder).dismiss()
            }
            7 -> {
                val fragment = owner as VirtualCardFragment
                // A failure to hide the progress is ignored, including an activity that is not a
                // FastPayActivity, so the card is still selected.
                try {
                    (fragment.activity as FastPayActivity).showProgress(false)
                } catch (exception: Exception) {
                }
                val phone = argument as String?
                fragment.getPaymentViewModel().selectCard(phone)
                (sheet as AlertDialogBuilder).dismiss()
            }
            8 -> {
                val fragment = owner as TransportVirtualCardFragment
                // The parent TransportCardFragment is notified before the payment view model gets
                // the card. requireParentFragment throws if this fragment has no parent.
                val fast = fragment.requireParentFragment() as TransportCardFragment
                TransportCardFragment.onCardSelected(fast)
                val phone = argument as String?
                fragment.getPaymentViewModel().selectCard(phone)
                (sheet as AlertDialogBuilder).dismiss()
            }
            9 -> {
                val model = (owner as CardsListFragment).getVirtualCardViewModel()
                val card = argument as String
                model.viewModelScope.launch(block = VirtualCardSelectAction(model, card, null))
                (sheet as AlertDialogBuilder).dismiss()
            }
            else -> {
                // The tap is ignored when argument is null or empty. Argument only gates the tap;
                // the card number used for the map lookups comes from sheet.
                if (!(argument as String?).isNullOrEmpty()) {
                    val adapter = owner as CardListAdapter
                    val cardNumber = sheet as String?
                    val status = adapter.statusCodes[cardNumber]
                    // Only cards that answered 200 and are neither pending nor blocked are passed on
                    if (status != null && status == 200) {
                        val isPendingDeactivate = adapter.pendingDeactivation[cardNumber]
                        // For example, a status of 200 with pendingDeactivation true does nothing.
                        // A status of 200 with no entry in either map calls onCardClick, which may
                        // itself be null.
                        if (isPendingDeactivate != true && adapter.blockedCards[cardNumber] != true) {
                            adapter.onCardClick?.invoke(cardNumber)
                        }
                    }
                }
            }
        }
    }
}
