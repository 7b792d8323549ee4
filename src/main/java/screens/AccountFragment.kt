package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import app.ui.BaseFragment
import app.ui.MonthPickerFragment
import app.ui.OperationsListSubmitJob
import app.ui.OperationsStoreSupplier
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.OperationsListFragmentViewModel

/**
 * The user's account (menu section 12) and operations list (OperationsListFragment): the e-mail and
 * name, and the user's payment operations page by page, newest first (OperationsListSubmitJob); the
 * month button filters them to a month of those shown (MonthPickerFragment); a row opens the
 * operation. openedFromCard is true when the card screen opened it, so that back returns to the card.
 */
class AccountFragment(val openedFromCard: Boolean = false) : BaseFragment() {

    @Suppress("UNCHECKED_CAST")
    val viewModel: OperationsListFragmentViewModel by createViewModelLazy(
        OperationsListFragmentViewModel::class,
        OperationsStoreSupplier(this, 0) as () -> ViewModelStore,
        OperationsStoreSupplier(this, 1) as () -> CreationExtras,
        OperationsStoreSupplier(this, 2) as () -> ViewModelProvider.Factory
    )

    val adapter = PagedRowsAdapter<OperationItem>({ context, item ->
        listOfNotNull(item.created?.let { SecureSettings.reformatDate(it, DateFormatSettings.sourceFormat(), DateFormatSettings.dateTimeFormat()) }, item.number,
            context.getString(R.string.home_operation_amount_format, item.amount / 100, item.amount % 100)).joinToString("  ")
    }) { (activity as? NewMainActivity)?.openOperation(it, null) }

    lateinit var page: PlainPage

    /** The operations shown, in the list's order. */
    val operations: List<OperationItem>
        get() = adapter.snapshot().items

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.title.text = listOf(SecureSettings.getFirstName(), SecureSettings.getLastName())
            .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { getString(R.string.account_title) }
        page.showStatus(SecureSettings.getEmail())
        page.pagedList(adapter)
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch { OperationsListSubmitJob(this@AccountFragment).run() }
        page.showAction(getString(R.string.operations_month)) { pickMonth() }
    }

    /** The months ("yyyyMM") of the operations shown; the one picked filters the list to it. */
    private fun pickMonth() {
        val months = ArrayList(operations.mapNotNull { it.created?.take(6) }.distinct())
        val picker = MonthPickerFragment(ArrayList(months.map { it.take(4) + "-" + it.drop(4) }),
            months.indexOf(viewModel.filterState.value?.firstOrNull()), 0)
        picker.listener = app.ui.MonthPickerListener { month ->
            viewModel.filter.value = listOf(months[month])
            adapter.refresh()
        }
        picker.show(childFragmentManager, "month_picker")
    }
}
