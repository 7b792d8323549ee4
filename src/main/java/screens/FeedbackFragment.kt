package screens

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.FeedbackCardAdapter
import app.settings.SecureSettings
import app.ui.BaseFragment
import app.ui.FeedbackFormWatcher
import app.ui.submitFeedback
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.feedback.FeedbackCardItem
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel

/**
 * The feedback form of the support section: topic, e-mail, card number (typed, or picked from the
 * user's cards), text and one photo. The fields are checked and sent by submitFeedback through
 * [viewModel]; its flags name the fields that block sending. The photo is picked by the activity
 * (pickFeedbackImage), which hands the bytes back through setAttachment. blackout is true when the
 * form was opened on its own rather than from support; back then leaves to the default tab instead
 * of the support screen.
 */
class FeedbackFragment(val blackout: Boolean = false) : BaseFragment() {

    val viewModel: FeedbackFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /** One-shot: set by the attach button so the activity asks for the camera first. */
    var cameraPermissionRequested = false
    private var attachment: ByteArray? = null

    /** The user's cards, offered by numberSelector while the typed number is short. */
    var cardList: List<FeedbackCardItem> = emptyList()
    var clearFocusPending = false

    private lateinit var topics: Array<String>
    private var topic = ""

    lateinit var topicButton: Button
    lateinit var emailEdit: EditText
    lateinit var editCardNumber: EditText
    lateinit var numberSelector: View
    lateinit var textEdit: EditText
    lateinit var attachmentView: TextView
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)
        topicButton = view.requireViewById(R.id.feedback_topic)
        emailEdit = view.requireViewById(R.id.feedback_email)
        editCardNumber = view.requireViewById(R.id.feedback_card)
        numberSelector = view.requireViewById(R.id.feedback_cards)
        textEdit = view.requireViewById(R.id.feedback_text)
        attachmentView = view.requireViewById(R.id.feedback_attachment)
        statusView = view.requireViewById(R.id.feedback_status)
        progress = view.requireViewById(R.id.feedback_progress)

        topics = resources.getStringArray(R.array.feedback_topics)
        showTopic(topics[0])
        topicButton.setOnClickListener {
            AlertDialog.Builder(requireContext()).setItems(topics) { _, which ->
                showTopic(topics[which])
                viewModel.isPhoneValid.value = false
            }.show()
        }
        emailEdit.setText(SecureSettings.getEmail())
        editCardNumber.addTextChangedListener(FeedbackFormWatcher(this, 0))
        editCardNumber.addTextChangedListener(FeedbackFormWatcher(this, 3))
        emailEdit.addTextChangedListener(FeedbackFormWatcher(this, 1))
        textEdit.addTextChangedListener(FeedbackFormWatcher(this, 2))
        numberSelector.setOnClickListener { showCards() }
        view.requireViewById<View>(R.id.feedback_attach).setOnClickListener {
            cameraPermissionRequested = true
            (activity as? NewMainActivity)?.pickFeedbackImage()
        }
        view.requireViewById<View>(R.id.feedback_send).setOnClickListener { send() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.cards.observe(viewLifecycleOwner) { cards ->
            cardList = cards
            numberSelector.visibility = if (cards.isNotEmpty() && editCardNumber.text.length <= 18) View.VISIBLE else View.GONE
        }
        for (flag in listOf(viewModel.isPhoneValid, viewModel.isTextValid, viewModel.isEmailValid, viewModel.isNameValid)) {
            flag.observe(viewLifecycleOwner) { showErrors() }
        }
        viewModel.isSending.observe(viewLifecycleOwner) { sending ->
            progress.visibility = if (sending == true && viewModel.isSubmitEnabled.value != true) View.VISIBLE else View.GONE
        }
        viewModel.isSubmitEnabled.observe(viewLifecycleOwner) { sent ->
            if (sent != true) return@observe
            statusView.text = getString(R.string.feedback_sent)
            progress.visibility = View.GONE
            textEdit.setText("")
            attachment = null
            attachmentView.visibility = View.GONE
        }
        // submitFeedback posts a failure here as an ErrorState.
        (viewModel.feedbackText as LiveData<*>).observe(viewLifecycleOwner) { error ->
            if (error != null) statusView.text = getString(R.string.feedback_send_failed)
        }
    }

    private fun showTopic(value: String) {
        topic = value
        topicButton.text = value
    }

    /** The user's cards in a list; a picked card's number goes into the number field. */
    private fun showCards() {
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        val adapter = FeedbackCardAdapter(cardList)
        list.adapter = adapter
        val dialog = AlertDialog.Builder(requireContext()).setView(list).show()
        adapter.listener = { number ->
            editCardNumber.setText(number as String)
            dialog.dismiss()
        }
    }

    /** The message of each field whose flag blocks sending. */
    private fun showErrors() {
        val errors = listOfNotNull(
            R.string.feedback_topic_error.takeIf { viewModel.isPhoneValid.value == true },
            R.string.feedback_email_error.takeIf { viewModel.isEmailValid.value == true },
            R.string.feedback_card_error.takeIf { viewModel.isTextValid.value == true },
            R.string.feedback_text_empty.takeIf { viewModel.isNameValid.value == true }
        )
        statusView.text = errors.joinToString("\n") { getString(it) }
    }

    /** The picked photo, as JPEG or whatever bytes the picker gave. */
    fun setAttachment(bytes: ByteArray) {
        attachment = bytes
        attachmentView.text = getString(R.string.feedback_attachment_format, bytes.size)
        attachmentView.visibility = View.VISIBLE
    }

    private fun send() {
        viewModel.isSubmitEnabled.value = false
        statusView.text = ""
        viewLifecycleOwner.lifecycleScope.launch {
            submitFeedback(
                viewModel, topic, requireContext(), editCardNumber.text.toString(), emailEdit.text.toString().trim(),
                FeedbackFragmentViewModel.stripSpecialChars(textEdit.text.toString()), attachment
            )
        }
    }

    fun handleBack() {
        val activity = activity as? NewMainActivity ?: return
        if (blackout) activity.openDefaultTab() else activity.showSupport()
    }
}
