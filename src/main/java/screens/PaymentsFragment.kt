/*
 * Lists the user's saved payment cards from PaymethodListFragmentViewModel on a PlainPage. The
 * loading stream toggles the spinner. The list stream and the error stream both feed show, which
 * picks its branch by the runtime type of the value.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.errors.ErrorState
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import app.ui.BaseFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel

/** Menu section 14: the user's saved payment cards, as the view model loads them. */
class PaymentsFragment : BaseFragment() {

    val viewModel: PaymethodListFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var page: PlainPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.title.text = getString(R.string.payments_title)
        page.showStatus(null)
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.loading.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        viewModel.paymethods.observe(viewLifecycleOwner) { show(it) }
        // Both streams go through show, where the value's type decides the branch; null and other
        // types change nothing.
        viewModel.paymethodsError.observe(viewLifecycleOwner) { show(it) }
    }

    private fun show(value: Any?) {
        when (value) {
            is List<*> -> {
                // filterIsInstance drops nulls and any entry that is not a PaymethodItem.
                val items = value.filterIsInstance<PaymethodItem>()
                // Each row is the name and the expiry date, joined by two spaces, with the date
                // converted to displayFormat. A missing part is omitted, so a card with neither
                // gives an empty row.
                page.showRows(items.map { listOfNotNull(it.name, it.expdate?.let { d -> SecureSettings.reformatDate(d, DateFormatSettings.sourceFormat(), DateFormatSettings.displayFormat()) }).joinToString("  ") })
                // An empty list still replaces the old rows and adds the empty-state text.
                page.showStatus(if (items.isEmpty()) getString(R.string.payments_empty) else null)
            }
            is ErrorState -> page.showStatus(getString(R.string.plain_load_failed))
        }
    }
}
