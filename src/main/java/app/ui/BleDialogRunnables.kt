package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import app.session.BleDeviceInfoLight

/*
 * The BLE ticket dialog's and ticket sheet's runnables and listeners, named by kind as the
 * first commit creates them. The validator flow they belong to (fast pay over BLE) is joined by
 * its own job; here they hold what the two screens compile against.
 */
/** The sheet's animation steps (VibrationAnimationListener's kinds 14-18) are MapTagClickListener's. */
typealias NfcStateUpdater = MapTagClickListener

/** A state change's status line (setNfcState; kind 0 searching, 1 failed): a null or empty text keeps the line. */
class NfcStateRunnable(val fragment: BleVCardDialogFragment, val statusText: String?, val kind: Int) : Runnable {
    override fun run() {
        if (!statusText.isNullOrEmpty()) fragment.nfcStateDescription.text = statusText
    }
}

/** The sheet's buttons: 0 and 3 search again (the list's and the confirm step's), 2 the kept tickets (the host lists them). */
class ButtonClickListener(val fragment: BleVCardDialogFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0, 3 -> fragment.showNfcStartState()
            2 -> fragment.onPaymentCallback?.invoke(Unit)
        }
    }
}

class ViewClickHandler(val fragment: BleVCardTicketInfoFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {}
}

class ScanStepHandler(val fragment: BleVCardTicketInfoFragment, val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {}
}

class DelayedScanRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {}
}

class TicketViewRunnable(val fragment: BleVCardDialogFragment, val kind: Int) : Runnable {
    override fun run() {}
}

/** Terminals by signal, the strongest first. */
class TicketComparator(val kind: Int) : Comparator<BleDeviceInfoLight> {
    override fun compare(a: BleDeviceInfoLight, b: BleDeviceInfoLight) = b.rssi.compareTo(a.rssi)
}

/** The ticket sheet's update button's background (a drawable resource). */
object ButtonBackgroundHelper {
    fun createBackground(context: Context, resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)
}
