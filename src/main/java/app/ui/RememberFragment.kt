/*
 * Builds the purchase page on a PlainPage and drives it from three view models. sharedViewModel
 * holds the operation, amount, card and pay method from the card screen; viewModel holds what the
 * page shows and the request's state; paymethodsViewModel holds the user's pay methods. buy()
 * stores its outcome in purchaseResult, whose observer hands it to the parent
 * CardNavigationFragment.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.background.CardNavigationFragment
import app.errors.ErrorState
import app.settings.SecureSettings
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel
import ru.cyvezo.transport.fragment.PurchaseFragmentViewModel
import screens.PlainPage

/**
 * The purchase page of the card screen (ShowPurchaseFragmentAction): the product, the amount, the
 * card and the pay method chosen. Pay creates the operation for the card's sector; the card screen
 * then opens its payment page, or shows the app's message for the backend's refusal.
 */
class RememberFragment : Fragment() {

    /**
     * Owned by this fragment but built with the activity's default factory. The two below are
     * activity-scoped, so they carry what other pages of the card screen set.
     */
    val viewModel: PurchaseFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private val sharedViewModel: SharedCardInfoViewModel by activityViewModels()
    private val paymethodsViewModel: PaymethodListFragmentViewModel by activityViewModels()

    lateinit var page: PlainPage

    /** The page shown inside it and whether it is up (the back key closes it first). */
    @JvmField
    var contentFragment: Fragment? = null
    @JvmField
    var contentShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.showStatus(null)
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val operation = sharedViewModel.operation
        val amount = sharedViewModel.amount
        viewModel.selectedTicketName.value = operation?.description ?: ""
        // The amount is in hundredths: 12350 becomes 123.5 and 10000 becomes 100, with a dot as
        // separator whatever the device locale.
        viewModel.selectedFareText.value = getString(R.string.purchase_amount, DecimalFormat("#.##", DecimalFormatSymbols(Locale.US)).format(amount / 100f))
        // Pay is offered only when there is an operation and the amount is inside its inclusive
        // range: with min 100 and max 50000, both 100 and 50000 pass but 99 does not.
        viewModel.canBuy.value = operation != null && amount in operation.min..operation.max
        viewModel.selectedTicketName.observe(viewLifecycleOwner) { page.title.text = it }
        viewModel.isLoading.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        // The values are set above before observing, so each observer draws with them at once; a
        // fare change redraws all rows.
        viewModel.selectedFareText.observe(viewLifecycleOwner) { showRows() }
        viewModel.canBuy.observe(viewLifecycleOwner) { canBuy ->
            if (canBuy == true) page.showAction(getString(R.string.purchase_pay)) { buy() } else page.action.visibility = View.GONE
        }
        // A CardCreatedOperation is kept for the card screen, and its url, when present, opens the
        // payment page. An ErrorState goes to the parent's error handling, and null does nothing.
        viewModel.purchaseResult.observe(viewLifecycleOwner) { result ->
            val parent = requireParentFragment() as CardNavigationFragment
            when (result) {
                is CardCreatedOperation -> {
                    sharedViewModel.createdOperation = result
                    result.url?.let { parent.showPaymentPage(it) }
                }
                is ErrorState -> parent.handleRequestError(result.reason)
            }
        }
    }

    /** A pay method picked from the list of the user's cards: it pays this purchase. */
    fun onSlideCompleted(item: PaymethodItem, index: Int) {
        sharedViewModel.paymentMode = item.id
        showRows()
    }

    private fun showRows() {
        // The pay method's row appears only when paymentMode matches an id in the loaded list; a
        // null fare text is also left out.
        val method = (paymethodsViewModel.paymethods.value as? List<*>)?.filterIsInstance<PaymethodItem>()
            ?.find { it.id == sharedViewModel.paymentMode }
        page.showRows(
            listOfNotNull(
                viewModel.selectedFareText.value,
                getString(R.string.purchase_card, SecureSettings.formatMasked(sharedViewModel.cardStateNumber, false)),
                method?.name?.let { getString(R.string.purchase_method, it) }
            )
        )
    }

    private fun buy() {
        val operation = sharedViewModel.operation ?: return
        // A second tap while a request runs starts no second operation.
        if (viewModel.isLoading.value == true) return
        viewModel.isLoading.value = true
        lifecycleScope.launch {
            viewModel.purchaseResult.value = try {
                // A paymentMode of 0 is sent as null and a missing currentCard as 0. Any exception
                // becomes an ErrorState, so the observer sees either outcome and isLoading is
                // cleared after both.
                viewModel.cityExport.operationRepository.createOperation(
                    sharedViewModel.cardStateNumber, sharedViewModel.currentCard ?: 0, operation.id,
                    sharedViewModel.amount, sharedViewModel.paymentMode?.takeIf { it != 0 }
                )
            } catch (e: Exception) {
                ErrorState(e)
            }
            viewModel.isLoading.value = false
        }
    }
}
