/*
 * Handles a click on the favourite bottom sheet according to the action fixed at construction.
 * Action 0 sends editor action code 6 to the name field, and action 4 hands initialNumber to the
 * callback and closes the sheet. Every other action stores a colour index in selectedColor and
 * highlights it.
 */
package app.ui

import android.view.View

class CardDialogClickListener(val dialog: FavoriteBottomSheetDialogFragment, val action: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                dialog.cardNameEditText.onEditorAction(6)
            }

            1 -> {
                dialog.selectedColor = 6
                dialog.highlightColor(6)
            }

            2 -> {
                dialog.selectedColor = 7
                dialog.highlightColor(7)
            }

            3 -> {
                dialog.selectedColor = 8
                dialog.highlightColor(8)
            }

            4 -> {
                // With a null callback the argument is never evaluated, so this throws only when a
                // callback is set and initialNumber is null.
                dialog.callback?.invoke(dialog.initialNumber!!)
                dialog.dismiss()
            }

            5 -> {
                dialog.selectedColor = 1
                dialog.highlightColor(1)
            }

            6 -> {
                dialog.selectedColor = 2
                dialog.highlightColor(2)
            }

            7 -> {
                dialog.selectedColor = 3
                dialog.highlightColor(3)
            }

            8 -> {
                dialog.selectedColor = 4
                dialog.highlightColor(4)
            }

            else -> {
                // Any action outside 0 to 8 ends up here, so both 9 and -1 select colour 5.
                dialog.selectedColor = 5
                dialog.highlightColor(5)
            }
        }
    }
}
