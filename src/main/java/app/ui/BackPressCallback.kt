package app.ui

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.DialogFragment

/**
 * Back inside a sheet or dialog fragment closes it. kind is the code its owner passes (0 the BLE
 * payment dialog, 4 the menu sheet, 9 and 10 the language sheets); for each of them back dismisses
 * the owner.
 */
class BackPressCallback(val owner: DialogFragment, val kind: Int) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        owner.dismiss()
    }
}
