package screens

import android.view.View
import app.settings.DeviceUtils
import app.ui.PromoDialog
import util.Utils

/**
 * A dialog button that only closes the dialog. kind 12 is "later" of the review prompt: the
 * question is counted with its time (so it comes back only after the waiting period) and not asked
 * again in this run.
 */
class DialogDismissAction(private val dialog: PromoDialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 12) {
            try {
                DeviceUtils.resetReviewStatus(false)
            } catch (e: Exception) {
            }
            Utils.reviewAllowed = false
        }
        dialog.dismiss()
    }
}
