/*
 * Collects the sign-up e-mail and the offer's acceptance. send() checks the trimmed address
 * against Android's e-mail pattern, then the checkbox, and only then calls the backend's signup in
 * the fragment's lifecycle scope. The view model's isLoading disables the next button while the
 * call runs, and errorMessage feeds the status text. Its email both prefills the field and keeps
 * the address that was sent. Success hands the address to the parent SignUpFragment, and a thrown
 * exception becomes the signup_failed text.
 */
package app.ui

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import main.SignUpFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel

/**
 * Sign-up's e-mail page (SignUpFragment's child), driven by SignupEmailFragmentViewModel: the
 * e-mail (the stored one first) and the accepted offer. A valid e-mail with the offer accepted is
 * sent to the backend, which mails it a code; then the code page follows.
 */
class MailInputFragment : BaseFragment() {

    /**
     * The view model lives in this fragment's own store but is built by the activity's default
     * factory.
     */
    val viewModel: SignupEmailFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var mailInputLayout: TextInputLayout
    lateinit var editEmail: EditText
    lateinit var offerCheckBox: CheckBox
    lateinit var offerError: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signup_email, container, false)
        mailInputLayout = view.requireViewById(R.id.signup_email_layout)
        editEmail = view.requireViewById(R.id.signup_email)
        offerCheckBox = view.requireViewById(R.id.signup_offer)
        offerError = view.requireViewById(R.id.signup_offer_error)
        val next = view.requireViewById<Button>(R.id.signup_next)
        val progress = view.requireViewById<ProgressBar>(R.id.signup_progress)
        val status = view.requireViewById<TextView>(R.id.signup_status)
        offerCheckBox.setOnCheckedChangeListener(CheckedChangeDispatcher(this, 1))
        // The stored e-mail fills the field only while it is empty, so a later update does not
        // overwrite what the user typed.
        viewModel.email.observe(viewLifecycleOwner) { if (editEmail.text.isNullOrEmpty()) editEmail.setText(it) }
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            next.isEnabled = !loading
        }
        viewModel.errorMessage.observe(viewLifecycleOwner) { status.text = it }
        next.setOnClickListener { send() }
        editEmail.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) send()
            // Returning false leaves the keyboard's own handling of the action in place.
            false
        }
        return view
    }

    private fun send() {
        val mail = editEmail.text.toString().trim()
        val valid = Patterns.EMAIL_ADDRESS.matcher(mail).matches()
        showMailError(!valid)
        if (!valid) return
        // Only a valid address reaches the offer check; an unchecked offer shows its error and
        // nothing is sent.
        if (!offerCheckBox.isChecked) {
            offerError.visibility = View.VISIBLE
            return
        }
        // Loading goes on and the old message clears before the request starts, so the button is
        // off while it runs.
        viewModel.isLoading.value = true
        viewModel.errorMessage.value = ""
        lifecycleScope.launch {
            try {
                viewModel.cityExport.auth.signup(mail)
                // The address is stored only after signup returns without throwing.
                viewModel.email.value = mail
                (parentFragment as SignUpFragment).onEmailSent(mail)
            } catch (e: Exception) {
                viewModel.errorMessage.value = getString(R.string.signup_failed)
            }
            // Runs after both the success path and the catch branch, turning loading off.
            viewModel.isLoading.value = false
        }
    }
}
