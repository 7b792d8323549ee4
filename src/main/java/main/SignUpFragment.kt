package main

import android.content.Context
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
import app.settings.SettingsState
import app.ui.BaseFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SignupFragmentViewModel
import ru.cyvezo.transport.utils.SettingsKeys

/**
 * Sign-up: the user's e-mail is sent to the backend, which mails a code; the code is entered on the
 * confirmation page (confirmationFragment). A confirmed account is stored (user id, e-mail, key)
 * and the main screen opens. signChange is true when a signed-in user changes the account.
 */
class SignUpFragment(val signChange: Boolean = false) : BaseFragment() {

    val viewModel: SignupFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /** The code page, while it is shown. */
    var confirmationFragment: SignUpConfirmFragment? = null

    lateinit var emailPage: View
    lateinit var emailEdit: EditText
    lateinit var nextButton: Button
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar
    var email = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signup, container, false)
        emailPage = view.requireViewById(R.id.signup_email_page)
        emailEdit = view.requireViewById(R.id.signup_email)
        nextButton = view.requireViewById(R.id.signup_next)
        statusView = view.requireViewById(R.id.signup_status)
        progress = view.requireViewById(R.id.signup_progress)
        if (signChange) emailEdit.setText(SecureSettings.getEmail())
        nextButton.setOnClickListener { sendEmail() }
        return view
    }

    private fun sendEmail() {
        val entered = emailEdit.text.toString().trim()
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(entered).matches()) {
            statusView.text = getString(R.string.signup_email_invalid)
            return
        }
        setBusy(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                viewModel.cityExport.auth.signup(entered)
                email = entered
                statusView.text = ""
                showConfirmation()
            } catch (e: Exception) {
                statusView.text = getString(R.string.signup_failed)
            }
            setBusy(false)
        }
    }

    private fun showConfirmation() {
        val page = SignUpConfirmFragment()
        confirmationFragment = page
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
            .replace(R.id.signup_confirm_container, page, "signup_confirm_fragment")
            .commitNow()
        emailPage.visibility = View.GONE
    }

    /** Checks the mailed code; a confirmed account is stored and the main screen opens. */
    fun confirm(code: String) {
        val page = confirmationFragment ?: return
        page.setBusy(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = viewModel.cityExport.auth.confirm(code)
                storeAccount(result.userId, result.key ?: "")
                (activity as? NewMainActivity)?.initMainScreen()
            } catch (e: Exception) {
                page.showError()
            }
            page.setBusy(false)
        }
    }

    /**
     * The account goes into the regional settings like the other user data: the numeric part of
     * the backend's user id as "id", the e-mail, and the key (kept encrypted by SecureSettings).
     */
    private fun storeAccount(userId: String, key: String) {
        val id = userId.filter { it.isDigit() }.toIntOrNull() ?: 0
        val group = SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup)
        App.appContext.getSharedPreferences(group, Context.MODE_PRIVATE).edit().putInt("id", id).commit()
        SecureSettings.setEmail(email)
        SecureSettings.storeSecretKey(key.toByteArray())
        SecureSettings.setAuthenticationKey(key.toByteArray())
        SecureSettings.loadRegionalSettings()
    }

    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        nextButton.isEnabled = !busy
    }

    /** Back: the code page returns to the e-mail page; the e-mail page leaves sign-up. */
    fun handleBack() {
        val page = confirmationFragment
        if (page != null) {
            childFragmentManager.beginTransaction().remove(page).commitNow()
            confirmationFragment = null
            emailPage.visibility = View.VISIBLE
            return
        }
        val activity = activity as? NewMainActivity ?: return
        // A user changing the account goes back to the app; a new user leaves it.
        if (signChange && SecureSettings.isAuthorized()) activity.initMainScreen() else activity.finishAffinity()
    }
}
