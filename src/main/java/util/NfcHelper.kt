package util

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Build

/**
 * NFC foreground dispatch: while the activity is in front, a tag brought to the phone is delivered
 * to it (onNewIntent) instead of to another app.
 */
object NfcHelper {
    /**
     * Routes every discovered tag to the activity. Nothing happens on a device without NFC or with
     * NFC switched off; the adapter's own errors are logged and ignored.
     */
    @JvmStatic
    fun enableForegroundDispatch(activity: Activity) {
        try {
            val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
            if (!adapter.isEnabled) return
            val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // From API 31 a PendingIntent must state its mutability; the NFC service fills in the
            // tag extras, so it has to be mutable.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags)
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null)
        } catch (e: Exception) {
            Utils.log("READERTAG", "enableForegroundDispatch: $e")
        }
    }
}
