package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.settings.SecureSettings
import app.ui.BaseFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.OperationFragmentViewModel

/**
 * The user's account (menu section 12): the e-mail and name, and the user's payment operations,
 * newest first; a row opens the operation. openedFromCard is true when the card screen opened it,
 * so that back returns to the card.
 */
class AccountFragment(val openedFromCard: Boolean = false) : BaseFragment() {

    val viewModel: OperationFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var page: PlainPage
    var operations: List<OperationItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.title.text = listOf(SecureSettings.getFirstName(), SecureSettings.getLastName())
            .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { getString(R.string.account_title) }
        page.showStatus(SecureSettings.getEmail())
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.loading.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loading.value = true
            try {
                operations = viewModel.cityExport.operationRepository.getOperations(0, 20)
                page.showRows(operations.map { operationRow(it) }) { position ->
                    (activity as? NewMainActivity)?.openOperation(operations[position], null)
                }
                if (operations.isEmpty()) page.showStatus(getString(R.string.account_no_operations))
            } catch (e: Exception) {
                page.showStatus(getString(R.string.plain_load_failed))
            }
            viewModel.loading.value = false
        }
    }

    private fun operationRow(item: OperationItem): String =
        listOfNotNull(item.created, item.number, getString(R.string.home_operation_amount_format, item.amount / 100, item.amount % 100))
            .joinToString("  ")
}
