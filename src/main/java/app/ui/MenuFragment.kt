package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import ru.cyvezo.transport.R

/**
 * The profile's menu (a child of ProfileFragment, with the news icons): e-mail, language,
 * notifications, favourite cards, settings, devices, another account and logout, each an action
 * of MenuEntryClickListener.
 */
class MenuFragment : HiltInjectedFragment() {

    var languageSheet: LanguageSheet? = null
    var languageHolder: CallbackHolder? = null

    /** The manager the menu's sheets are shown with. */
    val mFragmentManager: FragmentManager
        get() = parentFragmentManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        val rows = LinearLayout(requireContext())
        rows.orientation = LinearLayout.VERTICAL
        // Each entry with its MenuEntryClickListener action.
        val entries = listOf(
            R.string.profile_menu_email to 0, R.string.profile_menu_language to 2,
            R.string.profile_menu_notifications to 4, R.string.profile_menu_favorites to 5,
            R.string.profile_menu_settings to 7, R.string.profile_menu_devices to 16,
            R.string.profile_change_account to 13, R.string.profile_menu_logout to 10
        )
        for ((title, action) in entries) {
            val row = inflater.inflate(android.R.layout.simple_list_item_1, rows, false) as TextView
            row.setText(title)
            row.setOnClickListener(MenuEntryClickListener(action, this))
            rows.addView(row)
        }
        return rows
    }
}
