package app.ui

import android.nfc.Tag
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.settings.HexCodec
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel

/**
 * The card screen's NFC page (TransportCardFragment.cardNfcFragment): the card just read by NFC
 * ([cardTag], null before a card is held to the phone) and the note about an operation that waits
 * for the card, which the activity fills in through [viewModel] (a WaitingOperationModel). Reading
 * and showing the card's contents is not done here.
 */
class ActivityHostFragment(val cardTag: Tag? = null) : BaseFragment() {

    val viewModel: CardNfcFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var waitingOperationNotificationContainer: View
    lateinit var waitingOperationText: TextView
    lateinit var messageView: TextView
    lateinit var cardIdView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_card_nfc, container, false)
        waitingOperationNotificationContainer = view.requireViewById(R.id.card_nfc_waiting_operation)
        waitingOperationText = view.requireViewById(R.id.card_nfc_waiting_operation_text)
        messageView = view.requireViewById(R.id.card_nfc_message)
        cardIdView = view.requireViewById(R.id.card_nfc_card_id)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tag = cardTag
        if (tag != null) {
            messageView.setText(R.string.card_nfc_card_read)
            cardIdView.text = HexCodec.toHex(tag.id)
        }
        // The note is shown while the model has a text for it.
        viewModel.waitingOperationText.observe(viewLifecycleOwner) { text ->
            waitingOperationText.text = text ?: ""
            waitingOperationNotificationContainer.visibility = if (text == null) View.GONE else View.VISIBLE
        }
    }
}
