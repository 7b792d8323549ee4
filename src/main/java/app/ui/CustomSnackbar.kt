package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A message at the bottom of the screen, shown as a ClickableDialog. There is one shared instance;
 * a caller resets and fills the companion's message, button and fragmentManager before show().
 * type tells who showed it (the splash uses -2 for its error messages). A message without a button
 * goes away by itself after HIDE_DELAY ms; one with a button stays until it is clicked or dismissed.
 */
class CustomSnackbar(var type: Int) {

    /** The sheet on screen, or null before the first show(). */
    var dialog: DialogFragment? = null

    fun show() {
        dismiss()
        val manager = fragmentManager ?: return
        val sheet = ClickableDialog()
        sheet.message = message
        sheet.buttonText = buttonText
        buttonListener?.let { sheet.clickListener = it }
        dialog = sheet
        try {
            // Shown at once, so a caller that checks dialog.isVisible right after sees it.
            sheet.showNow(manager, TAG)
        } catch (e: IllegalStateException) {
            // The manager is running its transactions, or has saved its state.
            try {
                sheet.show(manager, TAG)
            } catch (e: IllegalStateException) {
                dialog = null
                return
            }
        }
        if (buttonListener == null) {
            val h = handler ?: Handler(Looper.getMainLooper()).also { handler = it }
            h.postDelayed({ if (dialog === sheet) dismiss() }, HIDE_DELAY)
        }
    }

    fun dismiss() {
        val current = dialog ?: return
        dialog = null
        try {
            current.dismissAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val TAG = "CustomSnackbar"
        private const val HIDE_DELAY = 3000L

        @JvmStatic
        var instance: CustomSnackbar? = null

        @JvmStatic
        var message: String = ""

        @JvmStatic
        var buttonText: String = ""

        @JvmStatic
        var buttonListener: View.OnClickListener? = null

        /** Runs the delayed hiding; callers clear its callbacks before they reconfigure. */
        @JvmStatic
        var handler: Handler? = null

        @JvmStatic
        var fragmentManager: FragmentManager? = null
    }
}
