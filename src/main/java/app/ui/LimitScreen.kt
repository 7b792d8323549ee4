package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SelectableListAdapter
import app.background.CardNavigationFragment
import app.errors.ErrorState
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel
import screens.PlainPage

/**
 * The pay-method page of the card screen (ShowPaymentSelectAction): the user's pay methods as the
 * backend lists them (the view model loads them), in the pay-method rows of SelectableListAdapter,
 * the purchase's method marked. The one tapped pays the purchase: it becomes the
 * purchase's paymentMode and the purchase page opens.
 */
class LimitScreen : Fragment() {

    /** The activity's, so the purchase page shows the method chosen here. */
    val viewModel: PaymethodListFragmentViewModel by activityViewModels()
    private val sharedViewModel: SharedCardInfoViewModel by activityViewModels()

    lateinit var page: PlainPage
    lateinit var list: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.title.text = getString(R.string.payment_select_title)
        page.showStatus(null)
        list = page.pagedList(SelectableListAdapter(-1, ArrayList()))
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.loading.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        viewModel.paymethods.observe(viewLifecycleOwner) { value ->
            val items = (value as? List<*>)?.filterIsInstance<PaymethodItem>() ?: return@observe
            list.adapter = SelectableListAdapter(items.indexOfFirst { it.id == sharedViewModel.paymentMode }, ArrayList<Any?>(items)).apply {
                selectionListener = { item ->
                    sharedViewModel.paymentMode = (item as PaymethodItem).id
                    (requireParentFragment() as CardNavigationFragment).refreshCardInfo()
                }
            }
            page.showStatus(if (items.isEmpty()) getString(R.string.payments_empty) else null)
        }
        viewModel.paymethodsError.observe(viewLifecycleOwner) {
            if (it is ErrorState) page.showStatus(getString(R.string.plain_load_failed))
        }
    }
}
