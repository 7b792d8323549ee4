package main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.settings.SettingsState
import app.ui.BaseFragment
import app.ui.CodeEntryView
import app.ui.MailInputFragment
import app.ui.PasscodeFragment
import app.ui.SignupRegionCheckCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SignupFragmentViewModel
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.user.SignupResult
import ru.cyvezo.transport.fragment.SignupProfileFragmentViewModel
import ru.cyvezo.transport.fragment.SignupRegionFragmentViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import util.Settings

/**
 * Sign-up (the first-commit files also call it SignupFragment): the region, the city, the e-mail
 * (MailInputFragment), the code mailed to it (CodeEntryView), the user's name, then the security
 * step (PasscodeFragment): a PIN (the pad, action 8903) or none. Region, city and name are pages of
 * this screen, the other steps its child screens. A confirmed account is stored (user id, e-mail,
 * key) and the backend session starts. signChange: opened from the running app (a change of
 * account, or back from the PIN step), so back on the first page returns to the app.
 */
class SignUpFragment(val signChange: Boolean = false) : BaseFragment() {

    val viewModel: SignupFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    val regionViewModel: SignupRegionFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    val profileViewModel: SignupProfileFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /** The code page, while it is shown. */
    var confirmationFragment: CodeEntryView? = null

    var step = STEP_REGION
    var email = ""

    lateinit var page: View
    lateinit var stepContainer: View
    lateinit var titleView: TextView
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar
    lateinit var rows: LinearLayout
    lateinit var namePage: View
    lateinit var firstName: EditText
    lateinit var lastName: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signup, container, false)
        page = view.requireViewById(R.id.signup_page)
        stepContainer = view.requireViewById(R.id.signup_step_container)
        titleView = view.requireViewById(R.id.signup_page_title)
        statusView = view.requireViewById(R.id.signup_status)
        progress = view.requireViewById(R.id.signup_progress)
        rows = view.requireViewById(R.id.signup_rows)
        namePage = view.requireViewById(R.id.signup_name_page)
        firstName = view.requireViewById(R.id.signup_first_name)
        lastName = view.requireViewById(R.id.signup_last_name)
        view.requireViewById<Button>(R.id.signup_next).setOnClickListener { saveName() }
        // The region check runs while the cities load; its rows wait for it.
        regionViewModel.regionEnabled.observe(viewLifecycleOwner) { loading ->
            progress.visibility = if (loading) View.VISIBLE else View.GONE
        }
        showRegions()
        return view
    }

    override fun onResume() {
        super.onResume()
        // The activity decides the navigation before this screen is in place; sign-up hides it.
        (activity as? NewMainActivity)?.setNavigationVisible(false, false)
    }

    /** Shows this screen's own page with a title, and the rows (region, city) or the name fields. */
    private fun showPage(newStep: Int, title: Int) {
        step = newStep
        childFragmentManager.fragments.forEach { childFragmentManager.beginTransaction().remove(it).commitNow() }
        confirmationFragment = null
        stepContainer.visibility = View.GONE
        page.visibility = View.VISIBLE
        titleView.text = getString(title)
        statusView.text = ""
        rows.removeAllViews()
        rows.visibility = if (newStep == STEP_NAME) View.GONE else View.VISIBLE
        namePage.visibility = if (newStep == STEP_NAME) View.VISIBLE else View.GONE
    }

    private fun addRow(text: String, onClick: () -> Unit) {
        val row = layoutInflater.inflate(android.R.layout.simple_list_item_1, rows, false) as TextView
        row.text = text
        row.setOnClickListener { onClick() }
        rows.addView(row)
    }

    fun showRegions() {
        showPage(STEP_REGION, R.string.signup_region_title)
        lifecycleScope.launch {
            try {
                for (region in viewModel.cityExport.mapRepository.getRegions(DeviceUtils.savedLanguage)) {
                    addRow(region.name) { selectRegion(region) }
                }
            } catch (e: Exception) {
                statusView.text = getString(R.string.signup_failed)
            }
        }
    }

    /** The chosen region becomes the app's region (as the splash applies one), then its cities load. */
    private fun selectRegion(region: RegionItem) {
        App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("region-group", region.group).putInt("region", region.id).commit()
        Settings.regionGroup = region.group
        Settings.region = region.id
        SecureSettings.loadRegionalSettings()
        showCities()
    }

    private fun showCities() {
        showPage(STEP_CITY, R.string.signup_city_title)
        lifecycleScope.launch {
            SignupRegionCheckCoroutine(regionViewModel)(this)
            val cities = viewModel.cityExport.cityRepository.cities
            if (cities.isEmpty()) statusView.text = getString(R.string.signup_failed)
            for (city in cities) {
                addRow(city.name) {
                    SecureSettings.setCity(city.id, true)
                    showStep(STEP_EMAIL, MailInputFragment())
                }
            }
        }
    }

    /** Shows a child step over this screen's page. */
    private fun showStep(newStep: Int, fragment: Fragment) {
        step = newStep
        confirmationFragment = fragment as? CodeEntryView
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
            .replace(R.id.signup_step_container, fragment, "signup_step_fragment")
            .commitNow()
        page.visibility = View.GONE
        stepContainer.visibility = View.VISIBLE
    }

    /** The backend has mailed a code to email (MailInputFragment). */
    fun onEmailSent(email: String) {
        this.email = email
        showStep(STEP_CODE, CodeEntryView())
    }

    /** The code was right (CodeEntryView): the account is stored, and the name is asked for. */
    fun onConfirmed(result: SignupResult) {
        storeAccount(result.userId, result.key ?: "", email)
        showPage(STEP_NAME, R.string.signup_name_title)
        firstName.setText(SecureSettings.getFirstName())
        lastName.setText(SecureSettings.getLastName())
    }

    /** The name, cleaned as the profile cleans it, is kept and sent to the backend; then security. */
    private fun saveName() {
        val first = profileViewModel.sanitizeName(firstName.text.toString())
        val last = profileViewModel.sanitizeName(lastName.text.toString())
        lifecycleScope.launch {
            try {
                viewModel.cityExport.userRepository.saveProfile(first, last)
                SecureSettings.setFirstName(first)
                SecureSettings.setLastName(last)
                showStep(STEP_SECURE, PasscodeFragment())
            } catch (e: Exception) {
                statusView.text = getString(R.string.signup_failed)
            }
        }
    }

    /** Sign-up is over without a PIN (PasscodeFragment): the app opens authorized, on the Transport tab. */
    fun onSignupContinue() {
        val activity = activity as? NewMainActivity ?: return
        activity.showMainScreen()
        activity.openTransportTab()
    }

    /** Back: the previous step; the first page leaves sign-up. */
    fun handleBack() {
        when (step) {
            STEP_CITY -> showRegions()
            STEP_EMAIL -> showCities()
            STEP_CODE, STEP_NAME -> showStep(STEP_EMAIL, MailInputFragment())
            STEP_SECURE -> showPage(STEP_NAME, R.string.signup_name_title)
            else -> {
                val activity = activity as? NewMainActivity ?: return
                // Opened from the app, back returns to it; a new user leaves the app.
                if (signChange) activity.showMainScreen() else activity.finishAffinity()
            }
        }
    }

    companion object {
        /**
         * The account goes into the regional settings like the other user data: the user id (its
         * digits) as "id", the e-mail, and the key (kept encrypted by SecureSettings).
         */
        @JvmStatic
        fun storeAccount(userId: String, key: String, email: String) {
            val id = userId.filter { it.isDigit() }.toIntOrNull() ?: 0
            val group = SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup)
            App.appContext.getSharedPreferences(group, Context.MODE_PRIVATE).edit().putInt("id", id).commit()
            SecureSettings.setEmail(email)
            SecureSettings.storeSecretKey(key.toByteArray())
            SecureSettings.setAuthenticationKey(key.toByteArray())
            SecureSettings.loadRegionalSettings()
        }

        const val STEP_REGION = 0
        const val STEP_CITY = 1
        const val STEP_EMAIL = 2
        const val STEP_CODE = 3
        const val STEP_NAME = 4
        const val STEP_SECURE = 5
    }
}
