package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.ui.BaseFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.fragment.OperationFragmentViewModel

/**
 * The trips made with a card, newest first (number is the card number, else the card the Transport
 * tab shows: ShowTripsListAction opens it there); without a card it says that one is needed.
 */
class HistoryFragment(val number: String? = null) : BaseFragment() {

    val viewModel: OperationFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private val sharedViewModel: SharedCardInfoViewModel by activityViewModels()

    lateinit var page: PlainPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.title.text = getString(R.string.history_title)
        page.showStatus(number ?: sharedViewModel.cardStateNumber)
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cardNumber = number ?: sharedViewModel.cardStateNumber
        if (cardNumber.isNullOrEmpty()) {
            page.showStatus(getString(R.string.history_no_card))
            return
        }
        viewModel.loading.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loading.value = true
            try {
                val trips = viewModel.cityExport.repository.getTrips(cardNumber)
                // Unit 0 is money in kopecks, 2 a free ride, anything else a ride on a pass.
                page.showRows(trips.map { trip ->
                    val amount = when (trip.unit) {
                        0 -> getString(R.string.home_operation_amount_format, trip.amount / 100, trip.amount % 100)
                        2 -> getString(R.string.history_free_ride)
                        else -> getString(R.string.history_pass_ride)
                    }
                    listOf(trip.time, trip.route, amount).joinToString("  ")
                })
                if (trips.isEmpty()) page.showStatus(getString(R.string.history_no_trips))
            } catch (e: Exception) {
                page.showStatus(getString(R.string.plain_load_failed))
            }
            viewModel.loading.value = false
        }
    }
}
