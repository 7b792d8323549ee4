package app.ui

import android.view.View
import androidx.lifecycle.Observer
import app.errors.ErrorState
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The e-mail editor's view of its model, by kind: 0 the code was mailed (the code step shows),
 * 1 a request runs (Next waits), 2 a failed request (the app's message), 3 sending (the field
 * waits), 4 the address is invalid (the field's error), 5 the address can be saved (Next shows).
 */
class EmailObserver(private val fragment: EmailEditFragment, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                val mailed = fragment.viewModel.cityExport.emailRepository.email
                if (value == true && mailed != null) fragment.showCodeStep(mailed)
            }
            1 -> fragment.buttonNext.isEnabled = value != true
            2 -> if (value is ErrorState) (fragment.activity as? NewMainActivity)?.handleServerError(value.reason)
            3 -> fragment.editEmail.isEnabled = value != true
            4 -> fragment.emailLayout.error =
                if (value == true && !fragment.editEmail.text.isNullOrEmpty()) fragment.getString(R.string.edit_email_invalid) else null
            else -> fragment.updateButtonState(0, false)
        }
    }
}
