package screens

import android.view.View
import androidx.fragment.app.Fragment
import app.settings.DeviceUtils
import app.ui.PromoDialog
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import util.Utils

/**
 * Click actions of the main activity's dialogs and notes; what first and second hold depends on
 * kind:
 * 7 (activity, review dialog): "rate" in the review prompt. The prompt counts as answered, and the
 * store's review opens: the in-app review of Google Play, or the app's store page in the F-Droid
 * build.
 * 3 (home fragment, minutes) and 1 (minutes, card fragment): the note about an operation that waits
 * for the card. It tells how long that takes.
 */
class ClickAction(private val kind: Int, private val first: Any?, private val second: Any?) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            7 -> rate(first as NewMainActivity, second as PromoDialog)
            3 -> explainWaiting(first as Fragment, second as Int?)
            else -> explainWaiting(second as Fragment, first as Int?)
        }
    }

    private fun rate(activity: NewMainActivity, dialog: PromoDialog) {
        try {
            DeviceUtils.resetReviewStatus(true)
        } catch (e: Exception) {
        }
        Utils.reviewAllowed = false
        dialog.dismiss()
        try {
            if (App.isFdroid()) {
                activity.localReviewManager?.launchReview()
            } else {
                val manager = activity.reviewManager ?: return
                manager.requestReviewFlow().addOnCompleteListener { request ->
                    // Play decides whether the review card is shown; a failed request shows nothing.
                    if (request.isSuccessful) {
                        manager.launchReviewFlow(activity, request.result)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun explainWaiting(fragment: Fragment, minutes: Int?) {
        try {
            val activity = fragment.requireActivity() as NewMainActivity
            val text = if (minutes != null && minutes > 0) {
                activity.getString(R.string.waiting_operation_info_time, minutes)
            } else {
                activity.getString(R.string.waiting_operation_info)
            }
            activity.showMessage(0, text)
        } catch (e: Exception) {
        }
    }
}
