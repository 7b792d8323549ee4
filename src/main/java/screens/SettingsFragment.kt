package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.settings.SecureSettings
import app.ui.BaseFragment
import ru.cyvezo.transport.R

/**
 * Settings (menu section 15, and a page of the profile): the e-mail notification and news
 * switches, and the virtual-card settings page, which opens over the list.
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
        page.showRows(
            listOf(
                switchRow(R.string.settings_email_notifications, SecureSettings.isEmailNotificationEnabled()),
                switchRow(R.string.settings_email_news, SecureSettings.isEmailNewsEnabled()),
                getString(R.string.settings_virtual_cards)
            )
        ) { position ->
            // The switches are stored as 1 and 0.
            when (position) {
                0 -> SecureSettings.setEmailNotification(if (SecureSettings.isEmailNotificationEnabled()) 0 else 1)
                1 -> SecureSettings.setEmailNews(if (SecureSettings.isEmailNewsEnabled()) 0 else 1)
                else -> showVirtualCardsSettings()
            }
            showRows()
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
