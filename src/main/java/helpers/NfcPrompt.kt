package helpers

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.ui.PromoDialog
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * The prompt to switch NFC on, run on the UI thread: a dialog whose first button opens the
 * system's NFC settings and whose second button closes it. context shows the dialog; activity
 * starts the settings screen.
 */
class NfcPrompt(
    private val context: Context,
    private val activity: NewMainActivity
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.paused) return
        try {
            val dialog = PromoDialog(context)
            dialog.setCancelable(true)
            dialog.setTitle(context.getString(R.string.nfcOffText))
            dialog.setMessage(context.getString(R.string.nfc_disabled_description))
            dialog.setPositiveButton(context.getString(R.string.nfc_prompt_settings), {
                dialog.dismiss()
                try {
                    activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                } catch (e: Exception) {
                    // Devices without an NFC settings screen have the switch in the wireless
                    // settings.
                    activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                }
            }, null)
            dialog.setNegativeButton(
                context.getString(R.string.nfc_prompt_later),
                { dialog.dismiss() },
                ContextCompat.getColor(context, R.color.dialog_negative_button_text)
            )
            dialog.show()
        } catch (e: Exception) {
        }
    }
}
