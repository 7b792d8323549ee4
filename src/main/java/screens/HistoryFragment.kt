/*
 * Lists a card's trips in a list built at run time inside a plain page. The card number is the
 * constructor's, or else the one SharedCardInfoViewModel holds; with neither there is no load,
 * only a message. The load runs in the view's lifecycle scope, and its loading flag drives the
 * page's progress. On success the page's own list is hidden and a new RecyclerView with
 * TripAdapter takes its place. On failure only a status message is shown.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.TripAdapter
import app.ui.BaseFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.fragment.OperationFragmentViewModel

/**
 * The trips made with a card, newest first, as TripAdapter lists them (number is the card number,
 * else the card the Transport tab shows: ShowTripsListAction opens it there); without a card it says
 * that one is needed.
 */
class HistoryFragment(val number: String? = null) : BaseFragment() {

    val viewModel: OperationFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private val sharedViewModel: SharedCardInfoViewModel by activityViewModels()

    lateinit var page: PlainPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = PlainPage(inflater, container)
        page.title.text = getString(R.string.history_title)
        // Until the trips arrive, the status line shows the card number. It is later replaced by
        // the no-trips or load-failed message.
        page.showStatus(number ?: sharedViewModel.cardStateNumber)
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The choice is the same as in onCreateView: with number null and the shared number
        // "1234", the trips of "1234" are loaded.
        val cardNumber = number ?: sharedViewModel.cardStateNumber
        if (cardNumber.isNullOrEmpty()) {
            page.showStatus(getString(R.string.history_no_card))
            // Returning here, before loading is observed, means the progress bar never shows for a
            // page without a card.
            return
        }
        viewModel.loading.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loading.value = true
            try {
                // Any exception from getTrips goes to the catch below, so the screen shows the
                // load-failed message instead of a list.
                val trips = viewModel.cityExport.repository.getTrips(cardNumber)
                // The new list goes in at child index 3 of the page root, with the hidden list's
                // layout params, so it takes that list's place.
                page.list.visibility = View.GONE
                val list = RecyclerView(requireContext())
                list.layoutManager = LinearLayoutManager(requireContext())
                list.adapter = TripAdapter(requireContext(), trips)
                (page.root as ViewGroup).addView(list, 3, page.list.layoutParams)
                // An empty result still adds the empty list, with the status line explaining that
                // there are no trips.
                if (trips.isEmpty()) page.showStatus(getString(R.string.history_no_trips))
            } catch (e: Exception) {
                page.showStatus(getString(R.string.plain_load_failed))
            }
            // This runs after both success and failure, because it sits outside the try.
            viewModel.loading.value = false
        }
    }
}
