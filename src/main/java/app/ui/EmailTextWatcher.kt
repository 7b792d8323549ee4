package app.ui

import android.text.Editable
import android.text.TextWatcher

/** The e-mail editor's field: kind 1 checks the address, kind 0 whether it differs from the user's. */
class EmailTextWatcher(private val fragment: EmailEditFragment, private val kind: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: ""
        if (kind == 1) fragment.viewModel.updateEmailError(text) else fragment.viewModel.updateSaveEnabled(text)
    }
}
