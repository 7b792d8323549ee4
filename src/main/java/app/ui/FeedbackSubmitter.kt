/*
 * Sets five flags on the view model from the form values, then sends only when text is non-empty
 * and the email, type and topic flags are not true. The send runs on the IO dispatcher. Any
 * exception, including one from the checks, is caught, and it is reported only while the coroutine
 * is still active.
 */
package app.ui

import android.content.Context
import app.map.tags.FeedbackRepository
import app.util.AndroidUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.regex.Pattern
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel

/** Проверяет поля обратной связи и, если ошибок нет, отправляет их вместе с вложением через репозиторий; при ошибке, пока корутина активна, снимает флаг отправки и показывает ошибку. */
internal suspend fun CoroutineScope.submitFeedback(
    viewModel: FeedbackFragmentViewModel,
    topic: String,
    context: Context,
    type: String,
    address: String,
    text: String,
    attachment: ByteArray?,
) {
    try {
        // True when the chosen topic equals the common-topic string, which keeps the send below
        // from running.
        viewModel.isPhoneValid.value = topic == context.resources.getString(R.string.feedback_topic_common)

        var s = type
        val whitespace = "\\s+"
        val pattern = Pattern.compile(whitespace)
        val matcher = pattern.matcher(s)
        // All whitespace is removed, so " a b " becomes "ab"; this stripped value is both
        // length-checked and sent.
        s = matcher.replaceAll("")
        viewModel.isTextValid.value = !viewModel.isLengthAllowed(s)

        val emailOrEmpty = FeedbackFragmentViewModel.isEmailOrEmpty(address)
        viewModel.isEmailValid.value = !emailOrEmpty

        // Empty text sets isNameValid and skips every later check and the send.
        if (text.length <= 0) {
            viewModel.isNameValid.value = true
        } else {
            viewModel.isNameValid.value = false
            if (viewModel.isEmailValid.value != true && viewModel.isTextValid.value != true) {
                if (viewModel.isPhoneValid.value != true) {
                    viewModel.isSending.value = true
                    val repository: FeedbackRepository = viewModel.cityExport.repository

                    // Пустые строки отправляются как null
                    val result = if (address.length <= 0) null else address
                    val stripped = if (s.length > 0) s else null

                    withContext(Dispatchers.IO) {
                        repository.sendFeedback(text, topic, result, stripped, attachment)
                    }

                    // Reached only after sendFeedback returns without throwing.
                    viewModel.isSubmitEnabled.value = true
                }
            }
        }
    } catch (e: Exception) {
        if (isActive) {
            viewModel.isSending.value = false
            AndroidUtils.postError(e, viewModel.feedbackText)
        }
    }
}
