/*
 * A (cardNumber, asciiTicket) callback for the BLE card dialog. It copies the stored ticket with
 * the given card number and ASCII text. Empty text shows the update button. Otherwise the copy is
 * passed to the view model, kept as the dialog's pending ticket, and the text view is filled and
 * fitted.
 */
package app.ui

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.session.BleVCardTicket
import app.settings.AutoFitTextTask
import kotlinx.coroutines.runBlocking
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel

class TicketBindingFunction(
    val ticket: BleVCardTicket,
    val binding: BleVCardDialogFragment
) : (Any?, String) -> Unit {

    override fun invoke(cardNumber: Any?, asciiTicket: String) {
        try {
            // cardNumber must be an Int; anything else throws ClassCastException, and the catch
            // shows the update button.
            val ticketWithCard = BleVCardTicket(
                cardNumber as Int, ticket.card, ticket.time, ticket.device,
                ticket.route, ticket.vehicleNumber, ticket.vehicleType, asciiTicket
            )
            if (asciiTicket.isEmpty()) {
                binding.asciiTextViewBody.visibility = View.GONE
                binding.updateButtonBody.visibility = View.VISIBLE
            } else {
                val viewModel: BleVCardTicketViewModel = binding.ticketViewModel
                // runBlocking holds the calling thread until the view model coroutine finishes, so
                // pendingTicket is set only after it.
                runBlocking(block = CardTicketCoroutine(viewModel, ticketWithCard, null))
                binding.pendingTicket = ticketWithCard
                val asciiTextView: AppCompatTextView = binding.asciiTextView
                // Whitespace-only text is shown as empty and gets no auto-fit.
                if (asciiTicket.isBlank()) {
                    asciiTextView.setText("")
                } else {
                    asciiTextView.setText(asciiTicket)
                    // Posted so the fitting runs after the text view has been laid out.
                    asciiTextView.post(AutoFitTextTask(asciiTextView, asciiTicket, 0))
                }
                binding.updateButtonBody.visibility = View.GONE
                binding.updateMessageBody.visibility = View.GONE
                binding.asciiTextView.post(TicketViewRunnable(binding, 2))
            }
        } catch (_: Exception) {
            // Any failure shows the same state as empty text: ASCII body hidden, update button
            // visible.
            binding.asciiTextViewBody.visibility = View.GONE
            binding.updateButtonBody.visibility = View.VISIBLE
        }
    }
}
