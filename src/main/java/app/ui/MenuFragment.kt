package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.background.LogoutCoroutine
import app.background.SettingsCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R

/**
 * The profile's menu (a child of ProfileFragment): e-mail, language, notifications, settings,
 * devices and logout.
 */
class MenuFragment : BaseFragment() {

    var languageSheet: LanguageSheet? = null
    var languageHolder: CallbackHolder? = null

    /** The manager the menu's sheets are shown with. */
    val mFragmentManager: FragmentManager
        get() = parentFragmentManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rows = LinearLayout(requireContext())
        rows.orientation = LinearLayout.VERTICAL
        val entries = listOf(
            R.string.profile_menu_email, R.string.profile_menu_language, R.string.profile_menu_notifications,
            R.string.profile_menu_settings, R.string.profile_menu_devices, R.string.profile_change_account,
            R.string.profile_menu_logout
        )
        for (entry in entries) {
            val row = inflater.inflate(android.R.layout.simple_list_item_1, rows, false) as TextView
            row.setText(entry)
            row.setOnClickListener {
            val profile = requireParentFragment() as ProfileFragment
            when (entry) {
                R.string.profile_menu_email -> TEMPopen(profile, EmailEditFragment().also { profile.editEmailFragment = it })
                R.string.profile_menu_language -> TEMPlanguage()
                R.string.profile_menu_notifications -> TEMPopen(profile, NotificationSettingsFragment().also { profile.notificationsFragment = it })
                R.string.profile_menu_settings -> profile.lifecycleScope.launch(block = SettingsCoroutine(profile, null))
                R.string.profile_menu_devices -> profile.onOtherAction()
                R.string.profile_change_account -> (requireActivity() as ru.cyvezo.transport.activity.NewMainActivity).openSignUp(false)
                R.string.profile_menu_logout -> profile.lifecycleScope.launch(block = LogoutCoroutine(profile, null))
            }
            }
            rows.addView(row)
        }
        return rows
    }

    // TEMP until EditEmailCoroutine/NotificationsCoroutine/ActionClickListener2 build
    fun TEMPopen(profile: ProfileFragment, f: androidx.fragment.app.Fragment) {
        profile.dismissFragment(profile.currentFragment)
        profile.childFragmentManager.beginTransaction().add(R.id.fragment_container, f).commit()
        profile.setSubScreenOpened(true)
    }

    fun TEMPlanguage() {
        if (languageSheet != null && languageSheet!!.isVisible) languageSheet?.dismiss()
        val newCities = resources.getStringArray(R.array.languages_list).toCollection(ArrayList<Any?>())
        val languageName = resources.getString(resources.getIdentifier(app.settings.LocaleSettings.languageCode() + "Language", "string", requireContext().packageName))
        languageSheet = LanguageSheet((activity as ru.cyvezo.transport.activity.NewMainActivity).currentLanguageIndex(), languageName, newCities)
        languageSheet!!.callback = CallbackType(0, this)
        languageSheet!!.show(mFragmentManager, "LanguageBottomSheetDialogFragment")
    }
}
