package tasks

import android.nfc.NfcAdapter
import helpers.NfcPrompt
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import util.Features

/**
 * Started on its own thread when the main activity resumes with NFC off. After a short wait, so
 * the screen has settled and a quick switch away is noticed, it posts the prompt to the UI thread:
 * only while the activity is still in front, NFC reading is on, and the device has NFC at all.
 * kind 20 is the NFC check.
 */
class NfcCheckTask(
    private val kind: Int,
    private val activity: NewMainActivity,
    private val prompt: NfcPrompt
) : Runnable {
    override fun run() {
        when (kind) {
            else -> {
                try {
                    Thread.sleep(WAIT_MS)
                } catch (e: InterruptedException) {
                    return
                }
                try {
                    if (activity.paused || activity.isFinishing) return
                    if (!Features.isNfcReadEnabled()) return
                    val adapter = NfcAdapter.getDefaultAdapter(App.appContext) ?: return
                    if (adapter.isEnabled) return
                    activity.runOnUiThread(prompt)
                } catch (e: Exception) {
                }
            }
        }
    }

    private companion object {
        const val WAIT_MS = 1000L
    }
}
