package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.settings.SecureSettings
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.SignupProfileFragmentViewModel
import screens.PlainPage
import screens.SettingsFragment

/**
 * The Profile tab (menu section 10): the user's name, which can be edited, the e-mail, and the
 * entries for the settings (opened over the profile as settingsFragment), the PIN and changing the
 * account. mode is the page the profile opens on (1: its own page); signChange and ticketPin come
 * from the caller that opened it.
 */
class ProfileFragment(
    val mode: Int = 1,
    val signChange: Boolean = false,
    val ticketPin: Boolean = false
) : BaseFragment() {

    // Cleans the names the user types (the same rules as at sign-up).
    val viewModel: SignupProfileFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /** The settings page, while it is open over the profile. */
    var settingsFragment: SettingsFragment? = null

    lateinit var editFirstName: EditText
    lateinit var editLastName: EditText
    lateinit var emailView: TextView
    lateinit var profilePage: View
    lateinit var childContainer: View
    lateinit var page: PlainPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        profilePage = view.requireViewById(R.id.profile_page)
        childContainer = view.requireViewById(R.id.profile_child_container)
        editFirstName = view.requireViewById(R.id.profile_first_name)
        editLastName = view.requireViewById(R.id.profile_last_name)
        emailView = view.requireViewById(R.id.profile_email)
        page = PlainPage(view.requireViewById(R.id.profile_list_page))
        page.title.visibility = View.GONE
        page.showStatus(null)

        editFirstName.setText(SecureSettings.getFirstName())
        editLastName.setText(SecureSettings.getLastName())
        emailView.text = SecureSettings.getEmail()
        // Done on either name field stores both names.
        val saveOnDone = TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) saveNames()
            false
        }
        editFirstName.setOnEditorActionListener(saveOnDone)
        editLastName.setOnEditorActionListener(saveOnDone)

        page.showRows(
            listOf(
                getString(R.string.settings_title),
                getString(R.string.profile_pin),
                getString(R.string.profile_change_account)
            )
        ) { position ->
            val activity = activity as? NewMainActivity
            when (position) {
                0 -> showSettings()
                // 8901 sets a new PIN from the profile.
                1 -> activity?.showPinPad(8901, false)
                else -> activity?.showSignUp(true)
            }
        }
        return view
    }

    fun saveNames() {
        editFirstName.setText(viewModel.sanitizeName(editFirstName.text.toString()))
        editLastName.setText(viewModel.sanitizeName(editLastName.text.toString()))
        SecureSettings.setFirstName(editFirstName.text.toString())
        SecureSettings.setLastName(editLastName.text.toString())
    }

    fun showSettings() {
        val settings = SettingsFragment()
        settingsFragment = settings
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
            .replace(R.id.profile_child_container, settings, "settings_fragment")
            .commitNow()
        profilePage.visibility = View.GONE
        childContainer.visibility = View.VISIBLE
    }

    /** The profile's own page shows, with no page opened over it. */
    fun isRootPage(): Boolean = settingsFragment == null

    /** Back inside the profile: an open page of the settings closes first, then the settings. */
    fun handleBack() {
        val settings = settingsFragment ?: return
        if (settings.isChildShown()) {
            settings.handleBack()
            return
        }
        childFragmentManager.beginTransaction().remove(settings).commitNow()
        settingsFragment = null
        childContainer.visibility = View.GONE
        profilePage.visibility = View.VISIBLE
    }
}
