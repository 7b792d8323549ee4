/*
 * Shows the code page's views and wires them to the view model's LiveData: isLoading, messageText
 * and isResendEnabled drive the progress bar, Confirm button, status text and Resend button. Both
 * the Confirm button and the keyboard's Done call confirm(), which runs the backend check in the
 * fragment's lifecycleScope. Resend asks the backend to sign up the parent's e-mail again.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.api.ApiException
import kotlinx.coroutines.launch
import main.SignUpFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel

/**
 * Sign-up's code page (SignUpFragment's child, its confirmationFragment), driven by
 * SignupConfirmFragmentViewModel: the code mailed to the e-mail is checked by the backend; a right
 * one starts the session and hands the account to the sign-up, a wrong one (status 6) is refused.
 * Once offered, the code can be mailed again (a new sign-up of the same e-mail).
 */
class CodeEntryView : BaseFragment() {

    /**
     * The fragment still owns the model; only its factory comes from the activity.
     */
    val viewModel: SignupConfirmFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var codeInputView: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signup_confirm, container, false)
        val signup = parentFragment as SignUpFragment
        view.requireViewById<TextView>(R.id.signup_code_title).text = getString(R.string.signup_code_sent, signup.email)
        codeInputView = view.requireViewById(R.id.signup_code)
        val confirm = view.requireViewById<Button>(R.id.signup_confirm)
        val resend = view.requireViewById<Button>(R.id.signup_resend)
        val progress = view.requireViewById<ProgressBar>(R.id.signup_progress)
        val status = view.requireViewById<TextView>(R.id.signup_status)
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            confirm.isEnabled = !loading
        }
        viewModel.messageText.observe(viewLifecycleOwner) { status.text = it }
        viewModel.isResendEnabled.observe(viewLifecycleOwner) { resend.visibility = if (it) View.VISIBLE else View.GONE }
        confirm.setOnClickListener { confirm() }
        // Returning false leaves the keyboard's own Done handling in place after confirm() runs.
        codeInputView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) confirm()
            false
        }
        resend.setOnClickListener {
            // Hiding Resend before the request keeps a second tap from sending while it runs.
            viewModel.isResendEnabled.value = false
            lifecycleScope.launch {
                try {
                    viewModel.cityExport.auth.signup(signup.email)
                } catch (e: Exception) {
                    viewModel.messageText.value = getString(R.string.signup_failed)
                }
            }
        }
        return view
    }

    private fun confirm() {
        val code = codeInputView.text.toString().trim()
        // A code of only spaces trims to empty and is ignored, as is a tap while a check is
        // loading.
        if (code.isEmpty() || viewModel.isLoading.value == true) return
        viewModel.isLoading.value = true
        viewModel.messageText.value = ""
        lifecycleScope.launch {
            try {
                val auth = viewModel.cityExport.auth
                val result = auth.confirm(code)
                // login() runs only if confirm() returned without throwing, and onConfirmed only
                // after both.
                auth.login()
                (parentFragment as SignUpFragment).onConfirmed(result)
            } catch (e: Exception) {
                // Every failure counts, not only a wrong code; a null count starts at 0, so the
                // first failure stores 1.
                viewModel.attemptCount.value = (viewModel.attemptCount.value ?: 0) + 1
                // Only an ApiException with code 6 means a wrong code; any other exception shows
                // the general failure text.
                val wrongCode = e is ApiException && e.code == 6
                viewModel.messageText.value = getString(if (wrongCode) R.string.signup_code_wrong else R.string.signup_failed)
            }
            // Reached after both success and failure, because the catch swallows the exception.
            viewModel.isLoading.value = false
        }
    }
}
