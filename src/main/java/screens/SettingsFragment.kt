package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.settings.OemSettingsHelper
import app.settings.SecureSettings
import app.ui.BaseFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Settings (menu section 15, and the profile's settings and notifications pages): the e-mail
 * notification and news switches, the virtual-card settings page, which opens over the list, the
 * PIN, and the phone maker's autostart settings where there are such.
 */
class SettingsFragment : BaseFragment() {

    val virtualCardsSettingsFragment = VirtualCardsSettingsFragment()

    lateinit var page: PlainPage
    lateinit var childContainer: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        page = PlainPage(view.requireViewById(R.id.settings_list_page))
        childContainer = view.requireViewById(R.id.settings_child_container)
        page.title.text = getString(R.string.settings_title)
        page.showStatus(null)
        showRows()
        return view
    }

    private fun showRows() {
        val context = requireContext()
        val rows = listOfNotNull(
            switchRow(R.string.settings_email_notifications, SecureSettings.isEmailNotificationEnabled()) to {
                // The switches are stored as 1 and 0.
                SecureSettings.setEmailNotification(if (SecureSettings.isEmailNotificationEnabled()) 0 else 1)
            },
            switchRow(R.string.settings_email_news, SecureSettings.isEmailNewsEnabled()) to {
                SecureSettings.setEmailNews(if (SecureSettings.isEmailNewsEnabled()) 0 else 1)
            },
            getString(R.string.settings_virtual_cards) to { showVirtualCardsSettings() },
            // 8901 sets a new PIN (the app's security).
            getString(R.string.profile_pin) to { (activity as? NewMainActivity)?.showPinPad(8901, false) },
            // The phone maker's own autostart screen, where the maker has one.
            if (OemSettingsHelper.hasAutoStartSetting(context)) {
                getString(R.string.settings_autostart) to { OemSettingsHelper.openAutoStartSettings(context, true) }
            } else null
        )
        page.showRows(rows.map { it.first }) { position ->
            rows[position].second()
            if (isAdded) showRows()
        }
    }

    private fun switchRow(label: Int, on: Boolean): String =
        getString(R.string.settings_switch_format, getString(label), getString(if (on) R.string.settings_on else R.string.settings_off))

    fun showVirtualCardsSettings() {
        if (virtualCardsSettingsFragment.isAdded) return
        childFragmentManager.beginTransaction()
            .replace(R.id.settings_child_container, virtualCardsSettingsFragment, "virtual_cards_settings")
            .commitNow()
        childContainer.visibility = View.VISIBLE
        page.root.visibility = View.GONE
    }

    /** True while the virtual-card page is open over the list. */
    fun isChildShown(): Boolean = virtualCardsSettingsFragment.isAdded

    /** Closes the virtual-card page. */
    fun handleBack() {
        if (!virtualCardsSettingsFragment.isAdded) return
        childFragmentManager.beginTransaction().remove(virtualCardsSettingsFragment).commitNow()
        childContainer.visibility = View.GONE
        page.root.visibility = View.VISIBLE
    }

    /** The Bluetooth permissions asked by the virtual-card page (request type 9) were all given. */
    fun onPermissionsGranted() {
        virtualCardsSettingsFragment.onPermissionsGranted()
    }
}
