/*
 * Checks a typed or scanned ticket code through the parent HomeFragment's ticketViewModel, which
 * this fragment uses but does not own. The check button sends the field's code to findTicket, and
 * the scan button asks NewMainActivity to open the scanner. The model's loading, text, ticket and
 * error streams are observed to drive the spinner, the code field and the result line. show turns
 * a TicketCheckResult into a validity word, an optional description and an optional expiry date,
 * one per line.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.ticket.TicketCheckResult
import ru.cyvezo.transport.fragment.TicketViewModel

/**
 * Home's ticket page: a ticket code is typed or scanned (the scan result comes back through the
 * activity to the parent's ticketViewModel) and checked by the backend.
 */
class HomeTicketFragment : Fragment() {

    lateinit var codeEdit: EditText
    lateinit var checkButton: Button
    lateinit var scanButton: Button
    lateinit var resultView: TextView
    lateinit var progress: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home_ticket, container, false)
        codeEdit = view.requireViewById(R.id.home_ticket_code)
        checkButton = view.requireViewById(R.id.home_ticket_check)
        scanButton = view.requireViewById(R.id.home_ticket_scan)
        resultView = view.requireViewById(R.id.home_ticket_result)
        progress = view.requireViewById(R.id.home_ticket_progress)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the parent is not a HomeFragment, so this page only works inside the
        // home screen.
        val model = (requireParentFragment() as HomeFragment).ticketViewModel
        checkButton.setOnClickListener {
            // The text is trimmed, so a blank or whitespace-only field sends no request and leaves
            // the result line unchanged.
            val code = codeEdit.text.toString().trim()
            if (code.isNotEmpty()) model.findTicket(TicketViewModel.MODE_QR, code)
        }
        // Mode 1 is the ticket scan: its result is handed to home's ticket view model.
        scanButton.setOnClickListener { (activity as? NewMainActivity)?.openScanner(1) }
        model.isLoading.observe(viewLifecycleOwner) { loading ->
            progress.visibility = if (loading == true) View.VISIBLE else View.GONE
        }
        // A code coming from the model, such as a scan result, is written into the field only when
        // it is non-empty and differs from what the field already holds. This means an equal value
        // never re-sets the text the user sees.
        model.text.observe(viewLifecycleOwner) { code ->
            if (!code.isNullOrEmpty() && codeEdit.text.toString() != code) codeEdit.setText(code)
        }
        // The type check ignores null and any value that is not a TicketCheckResult.
        model.ticket.observe(viewLifecycleOwner) { ticket -> if (ticket is TicketCheckResult) show(ticket) }
        // An error replaces the result line with a not-found text but leaves the typed code in
        // place.
        model.error.observe(viewLifecycleOwner) { error ->
            if (error != null) resultView.text = getString(R.string.home_ticket_not_found)
        }
    }

    private fun show(ticket: TicketCheckResult) {
        val state = getString(if (ticket.valid) R.string.home_ticket_valid else R.string.home_ticket_invalid)
        // listOfNotNull drops a missing description or expiry date. For example, a valid ticket
        // with no description and a validUntil value gives two lines: the valid word and the
        // formatted expiry.
        resultView.text = listOfNotNull(state, ticket.description, ticket.validUntil?.let {
            getString(R.string.home_ticket_valid_until_format, SecureSettings.reformatDate(it, DateFormatSettings.sourceFormat(), DateFormatSettings.dateTimeFormat()))
        }).joinToString("\n")
    }
}
