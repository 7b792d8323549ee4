/*
 * Shows the operation that the parent HomeFragment's view model holds. onCreateView binds four
 * views, and onViewCreated observes three LiveData streams of that model, all tied to the view
 * lifecycle. A loaded OperationItem goes through show, which fills a title, a status word and a
 * multi-line details block. An error replaces the status and details with a not-found text and the
 * error message. The fragment keeps no data of its own, so it must be a child of HomeFragment.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.operation.OperationItem

/**
 * Home's operation page: the state of the operation a link or the waiting notice pointed at. It
 * shows what the parent HomeFragment's view model loaded.
 */
class HomeOperationFragment : Fragment() {

    /**
     * These lateinit views are set in onCreateView; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleView: TextView
    lateinit var statusView: TextView
    lateinit var detailsView: TextView
    lateinit var progress: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home_operation, container, false)
        titleView = view.requireViewById(R.id.home_operation_title)
        statusView = view.requireViewById(R.id.home_operation_status)
        detailsView = view.requireViewById(R.id.home_operation_details)
        progress = view.requireViewById(R.id.home_operation_progress)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireParentFragment throws if there is no parent, and the cast throws
        // ClassCastException if the parent is any other fragment.
        val home = requireParentFragment() as HomeFragment
        home.viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            progress.visibility = if (loading == true) View.VISIBLE else View.GONE
        }
        // A null operation is ignored, so clearing the value leaves the last shown operation on
        // screen.
        home.viewModel.operation.observe(viewLifecycleOwner) { item -> if (item != null) show(item) }
        // This observer and show write the same statusView and detailsView, so whichever stream
        // emits last decides what is shown.
        home.viewModel.operationError.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                statusView.text = getString(R.string.home_operation_not_found)
                detailsView.text = error
            }
        }
    }

    private fun show(item: OperationItem) {
        titleView.text = getString(R.string.home_operation_title_format, item.id.toString())
        // Status 1 is pending, 200 completed, anything else failed.
        statusView.text = getString(
            when (item.status) {
                1 -> R.string.home_operation_pending
                200 -> R.string.home_operation_completed
                else -> R.string.home_operation_failed
            }
        )
        // The amount comes in kopecks.
        val amount = getString(R.string.home_operation_amount_format, item.amount / 100, item.amount % 100)
        // listOfNotNull drops a missing number, description or creation time, while the amount
        // line is always present. For example, amount 12345 is formatted as 123 and 45 on the line
        // above, and a null number with description "Fare" gives the amount, then "Fare", then the
        // date. The date is converted from sourceFormat to dateTimeFormat.
        detailsView.text = listOfNotNull(item.number, amount, item.description,
            item.created?.let { SecureSettings.reformatDate(it, DateFormatSettings.sourceFormat(), DateFormatSettings.dateTimeFormat()) }).joinToString("\n")
    }
}
