package app.ui

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.cyvezo.transport.R

/** Opens a bottom sheet fully as soon as its dialog is shown (BottomSheetFragment with expandOnShow). */
class ExpandOnShowListener : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        // A dialog without the sheet container stays as it is.
        val sheet = (dialog as? BottomSheetDialog)?.findViewById<View>(R.id.design_bottom_sheet) ?: return
        BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED
    }
}
