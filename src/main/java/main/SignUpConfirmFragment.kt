package main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R

/** Sign-up's code page: the code mailed to the user is entered and checked by the parent. */
class SignUpConfirmFragment : Fragment() {

    lateinit var codeEdit: EditText
    lateinit var confirmButton: Button
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signup_confirm, container, false)
        codeEdit = view.requireViewById(R.id.signup_code)
        confirmButton = view.requireViewById(R.id.signup_confirm)
        statusView = view.requireViewById(R.id.signup_confirm_status)
        progress = view.requireViewById(R.id.signup_confirm_progress)
        confirmButton.setOnClickListener {
            val code = codeEdit.text.toString().trim()
            if (code.isNotEmpty()) (requireParentFragment() as SignUpFragment).confirm(code)
        }
        return view
    }

    fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        confirmButton.isEnabled = !busy
    }

    fun showError() {
        statusView.text = getString(R.string.signup_code_wrong)
    }
}
