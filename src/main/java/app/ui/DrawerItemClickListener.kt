/*
 * Runs one drawer action on click, chosen by the kind fixed at construction. Kind 0 dismisses the
 * dialog. Kinds 1, 3 and 4 open lastUrl, and kinds 5 to 7 open lastTitle. Every other kind calls
 * showSelector and then tells the host NewMainActivity to switch tab or menu item. Most kinds
 * share their action with a neighbour, such as 10 and 11 or 12 and 13. Each cast to
 * NewMainActivity throws if the fragment has no activity or a host of another type.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

// Each kind is one action of the drawer sheet; the number passed to showSelector marks the chosen item.
class DrawerItemClickListener(private val fragment: DrawerBottomSheetDialogFragment, private val kind: Int) :
    View.OnClickListener {
    /**
     * The clicked view is ignored; only kind decides the action.
     */
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // If the fragment has no dialog at this point, the click does nothing.
                fragment.dialog?.dismiss()
            }

            1 -> {
                // Kinds 1, 3 and 4 all pass the same stored URL.
                fragment.openLink(fragment.lastUrl)
            }

            2 -> {
                // The selector is marked before the activity switches, so both show item 10.
                fragment.showSelector(10)
                (fragment.activity as NewMainActivity).selectDefaultTab()
            }

            3 -> {
                fragment.openLink(fragment.lastUrl)
            }

            4 -> {
                fragment.openLink(fragment.lastUrl)
            }

            5 -> {
                // Kinds 5, 6 and 7 pass lastTitle to openLink, where kinds 1, 3 and 4 pass
                // lastUrl.
                fragment.openLink(fragment.lastTitle)
            }

            6 -> {
                fragment.openLink(fragment.lastTitle)
            }

            7 -> {
                fragment.openLink(fragment.lastTitle)
            }

            8 -> {
                // Kind 8 does the same as kind 2.
                fragment.showSelector(10)
                (fragment.activity as NewMainActivity).selectDefaultTab()
            }

            9 -> {
                // Kinds 9 and 16 both mark 13 and open the support tab.
                fragment.showSelector(13)
                (fragment.activity as NewMainActivity).selectSupportTab()
            }

            10 -> {
                fragment.showSelector(11)
                (fragment.activity as NewMainActivity).selectTransportTab()
            }

            11 -> {
                fragment.showSelector(11)
                (fragment.activity as NewMainActivity).selectTransportTab()
            }

            12 -> {
                fragment.showSelector(18)
                (fragment.activity as NewMainActivity).selectSettingsTab()
            }

            13 -> {
                fragment.showSelector(18)
                (fragment.activity as NewMainActivity).selectSettingsTab()
            }

            14 -> {
                // From kind 14 on, the number passed to showSelector is also the one passed to
                // selectMenuItem.
                fragment.showSelector(16)
                (fragment.activity as NewMainActivity).selectMenuItem(16)
            }

            15 -> {
                fragment.showSelector(16)
                (fragment.activity as NewMainActivity).selectMenuItem(16)
            }

            16 -> {
                fragment.showSelector(13)
                (fragment.activity as NewMainActivity).selectSupportTab()
            }

            17 -> {
                fragment.showSelector(17)
                (fragment.activity as NewMainActivity).selectMenuItem(17)
            }

            18 -> {
                fragment.showSelector(17)
                (fragment.activity as NewMainActivity).selectMenuItem(17)
            }

            19 -> {
                fragment.showSelector(15)
                (fragment.activity as NewMainActivity).selectMenuItem(15)
            }

            20 -> {
                fragment.showSelector(15)
                (fragment.activity as NewMainActivity).selectMenuItem(15)
            }

            21 -> {
                fragment.showSelector(14)
                (fragment.activity as NewMainActivity).selectMenuItem(14)
            }

            22 -> {
                fragment.showSelector(14)
                (fragment.activity as NewMainActivity).selectMenuItem(14)
            }

            23 -> {
                fragment.showSelector(12)
                (fragment.activity as NewMainActivity).selectMenuItem(12)
            }

            else -> {
                // Any kind not listed, including negatives and values above 23, lands here and
                // acts like kind 23.
                fragment.showSelector(12)
                (fragment.activity as NewMainActivity).selectMenuItem(12)
            }
        }
    }
}
