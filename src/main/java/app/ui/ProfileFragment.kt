package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.adapters.CardListOwner
import app.background.EditEmailCoroutine
import app.errors.ErrorState
import app.settings.SecureSettings
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel
import ru.cyvezo.transport.fragment.SettingsFragmentViewModel
import screens.SettingsFragment

/**
 * The profile (menu section 10): the user's names, saved with Done or Save, the e-mail, and the
 * profile menu (MenuFragment); a menu entry opens its page over them in the child container
 * (currentFragment), which back closes. mode is the page the profile opens on (1: its own page);
 * signChange and ticketPin come from the caller that opened it.
 */
class ProfileFragment(
    val mode: Int = 1,
    val signChange: Boolean = false,
    val ticketPin: Boolean = false
) : BaseFragment() {

    val viewModel: PersonalEditFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    val settingsViewModel: SettingsFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /** The menu page under the profile (a news-icon screen). */
    val content get() = childFragmentManager.findFragmentByTag("profile_menu") as? MenuFragment
    /** The page open over the profile, and each page under its own name. */
    var currentFragment: Fragment? = null
    var settingsFragment: SettingsFragment? = null
    var notificationsFragment: NotificationSettingsFragment? = null
    var editEmailFragment: EditEmailFragment? = null
    var devicesFragment: AppChoiceDialogFragment? = null
    var favoriteListFragment: CardListOwner? = null

    lateinit var editFirstName: EditText
    lateinit var editLastName: EditText
    lateinit var emailView: TextView
    lateinit var profilePage: View
    lateinit var pageContainer: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        profilePage = view.requireViewById(R.id.profile_page)
        pageContainer = view.requireViewById(R.id.fragment_container)
        editFirstName = view.requireViewById(R.id.profile_first_name)
        editLastName = view.requireViewById(R.id.profile_last_name)
        emailView = view.requireViewById(R.id.profile_email)
        showProfile()
        val saveOnDone = EditorActionHandler(this, 4)
        editFirstName.setOnEditorActionListener(saveOnDone)
        editLastName.setOnEditorActionListener(saveOnDone)
        view.requireViewById<View>(R.id.profile_save).setOnClickListener(ViewClickListener(this, 9))
        if (childFragmentManager.findFragmentById(R.id.profile_menu_container) == null) {
            childFragmentManager.beginTransaction().replace(R.id.profile_menu_container, MenuFragment(), "profile_menu").commitNow()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A refused save comes back as an ErrorState: the app's message, and the names stored before.
        viewModel.profile.observe(viewLifecycleOwner) { state ->
            if (state is ErrorState) {
                (activity as? NewMainActivity)?.handleServerError(state.reason)
            }
        }
        viewModel.changed.observe(viewLifecycleOwner) { showProfile() }
        viewModel.saving.observe(viewLifecycleOwner) { if (it != true) showProfile() }
        settingsViewModel.userName.observe(viewLifecycleOwner) { state ->
            if (state is ErrorState) (activity as? NewMainActivity)?.handleServerError(state.reason)
        }
    }

    fun showProfile() {
        editFirstName.setText(SecureSettings.getFirstName())
        editLastName.setText(SecureSettings.getLastName())
        emailView.text = SecureSettings.getEmail()
    }
    /** Removes a page opened over the profile. */
    fun dismissFragment(fragment: Fragment?) {
        if (fragment == null || !fragment.isAdded) return
        childFragmentManager.beginTransaction().remove(fragment).commitNow()
        if (fragment === currentFragment) currentFragment = null
    }

    /** A page was opened over the profile (true) or the last one closed (false). */
    fun setSubScreenOpened(opened: Boolean) {
        if (opened) {
            childFragmentManager.executePendingTransactions()
            currentFragment = childFragmentManager.findFragmentById(R.id.fragment_container)
        }
        pageContainer.visibility = if (opened) View.VISIBLE else View.GONE
        profilePage.visibility = if (opened) View.GONE else View.VISIBLE
    }

    /** Back from a page: it closes and the profile shows again, with what the page changed. */
    fun navigateBack() {
        dismissFragment(currentFragment)
        setSubScreenOpened(false)
        showProfile()
        (activity as? NewMainActivity)?.setToolbarTitle("")
    }

    /** The profile's menu, whose news icons a page opened over the profile hides. */
    val newsPanel: MenuFragment?
        get() = childFragmentManager.findFragmentById(R.id.profile_menu_container) as? MenuFragment

    /** The favourite cards are read again for their page (FavoriteListCoroutine). */
    fun prepareFavoriteList() {
        (activity as NewMainActivity).favoriteCardsViewModel.loadFavorites(true)
    }

    /** The profile menu's e-mail entry: the e-mail editor. */
    fun onProfileAction() {
        EditEmailCoroutine(this).run()
    }

    /** The profile menu's devices entry: the user's devices page. */
    fun onOtherAction() {
        dismissFragment(currentFragment)
        val page = AppChoiceDialogFragment()
        devicesFragment = page
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
            .add(R.id.fragment_container, page, "devices_fragment")
            .commit()
        setSubScreenOpened(true)
        NewMainActivity.updateTitle(8, getString(R.string.devices_title), null, activity as NewMainActivity, false)
    }

    /**
     * The keyboard's height in px (InsetsCallback: while it moves, then once at its end): the
     * profile page scrolls clear of it.
     */
    fun updateImeInset(inset: Int, animating: Boolean) {
        profilePage.setPadding(0, 0, 0, inset)
    }

    /** The profile's own page shows, with no page opened over it. */
    fun isRootPage(): Boolean = currentFragment == null

    /** Back inside the profile: an open page of the settings closes first, then the page. */
    fun handleBack() {
        val settings = settingsFragment
        if (settings != null && settings === currentFragment && settings.isChildShown()) {
            settings.handleBack()
            return
        }
        navigateBack()
    }
}
