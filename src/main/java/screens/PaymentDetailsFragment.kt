/*
 * Shows one OperationItem as rows on a PlainPage: the id in the title, then number, amount,
 * status, description, creation time and, when given, the balance. The operation passed to the
 * constructor is put into the fragment-scoped OperationFragmentViewModel only when the model holds
 * nothing. The page is drawn by observing the model, so the model's value is what appears.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import app.ui.BaseFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.OperationFragmentViewModel

/**
 * One payment operation: number, amount, state and time. saldo is the card balance after it,
 * when the caller knows it. Back returns to the payments screen.
 */
class PaymentDetailsFragment(val operation: OperationItem? = null, val saldo: String? = null) : BaseFragment() {

    val viewModel: OperationFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var page: PlainPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        // This generic title stays only until an operation is observed, which replaces it with the
        // operation id.
        page.title.text = getString(R.string.payment_details_title)
        page.showStatus(null)
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Seeding only an empty model keeps a value the model already holds over the constructor
        // argument. A null operation leaves the model empty, and the page then shows just the
        // generic title.
        if (viewModel.operation.value == null) viewModel.operation.value = operation
        // Null or any value that is not an OperationItem is ignored.
        viewModel.operation.observe(viewLifecycleOwner) { item ->
            if (item is OperationItem) {
                page.title.text = getString(R.string.home_operation_title_format, item.id.toString())
                // Rows are built in this fixed order, and null entries are dropped. For example,
                // amount 5000 becomes 50 and 0 in the amount format. A null saldo omits the
                // balance row.
                page.showRows(
                    listOfNotNull(
                        item.number,
                        getString(R.string.home_operation_amount_format, item.amount / 100, item.amount % 100),
                        getString(
                            when (item.status) {
                                1 -> R.string.home_operation_pending
                                200 -> R.string.home_operation_completed
                                else -> R.string.home_operation_failed
                            }
                        ),
                        item.description,
                        item.created?.let { SecureSettings.reformatDate(it, DateFormatSettings.sourceFormat(), DateFormatSettings.dateTimeFormat()) },
                        saldo?.let { getString(R.string.payment_details_saldo_format, it) }
                    )
                )
            }
        }
    }
}
