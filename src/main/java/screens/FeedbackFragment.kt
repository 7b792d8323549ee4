package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.settings.SecureSettings
import app.ui.BaseFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.SupportFragmentViewModel

/**
 * The feedback form of the support section: topic, e-mail, card number, text and one photo. The
 * photo is picked by the activity (pickFeedbackImage), which hands the bytes back through
 * setAttachment. blackout is true when the form was opened on its own rather than from support;
 * back then leaves to the default tab instead of the support screen.
 */
class FeedbackFragment(val blackout: Boolean = false) : BaseFragment() {

    // The support view model carries the backend the form is sent to.
    val viewModel: SupportFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /** One-shot: set by the attach button so the activity asks for the camera first. */
    var cameraPermissionRequested = false
    private var attachment: ByteArray? = null

    lateinit var topicEdit: EditText
    lateinit var emailEdit: EditText
    lateinit var cardEdit: EditText
    lateinit var textEdit: EditText
    lateinit var attachButton: Button
    lateinit var attachmentView: TextView
    lateinit var sendButton: Button
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)
        topicEdit = view.requireViewById(R.id.feedback_topic)
        emailEdit = view.requireViewById(R.id.feedback_email)
        cardEdit = view.requireViewById(R.id.feedback_card)
        textEdit = view.requireViewById(R.id.feedback_text)
        attachButton = view.requireViewById(R.id.feedback_attach)
        attachmentView = view.requireViewById(R.id.feedback_attachment)
        sendButton = view.requireViewById(R.id.feedback_send)
        statusView = view.requireViewById(R.id.feedback_status)
        progress = view.requireViewById(R.id.feedback_progress)

        emailEdit.setText(SecureSettings.getEmail())
        attachButton.setOnClickListener {
            cameraPermissionRequested = true
            (activity as? NewMainActivity)?.pickFeedbackImage()
        }
        sendButton.setOnClickListener { send() }
        return view
    }

    /** The picked photo, as JPEG or whatever bytes the picker gave. */
    fun setAttachment(bytes: ByteArray) {
        attachment = bytes
        attachmentView.text = getString(R.string.feedback_attachment_format, bytes.size)
        attachmentView.visibility = View.VISIBLE
    }

    private fun send() {
        val text = textEdit.text.toString().trim()
        if (text.isEmpty()) {
            statusView.text = getString(R.string.feedback_text_empty)
            return
        }
        sendButton.isEnabled = false
        progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                viewModel.cityExport.repository.sendFeedback(
                    text,
                    topicEdit.text.toString().trim(),
                    emailEdit.text.toString().trim().ifEmpty { null },
                    cardEdit.text.toString().trim().ifEmpty { null },
                    attachment
                )
                statusView.text = getString(R.string.feedback_sent)
                textEdit.setText("")
                attachment = null
                attachmentView.visibility = View.GONE
            } catch (e: Exception) {
                statusView.text = getString(R.string.feedback_send_failed)
            }
            progress.visibility = View.GONE
            sendButton.isEnabled = true
        }
    }

    fun handleBack() {
        val activity = activity as? NewMainActivity ?: return
        if (blackout) activity.openDefaultTab() else activity.showSupport()
    }
}
