package app.ui

import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import androidx.lifecycle.Observer
import app.background.CardNavigationFragment
import screens.AttachCardFragment
import ru.cyvezo.transport.activity.BaseActivity

/*
 * Pages of the Transport tab (CardNavigationFragment) that come with the virtual-card jobs: the
 * virtual-card panel, and the pages it keeps fields for. Until those jobs are in the build each holds
 * only what the card screen calls on it.
 */

class PayFragment : Fragment()

class TransportHostFragment : Fragment()

/** The card's trips page (ShowTripsListAction): the trips screen. */
typealias HistoryScreen = screens.HistoryFragment

/** The operations list: the account screen. */
typealias OperationsListFragment = screens.AccountFragment

/** A page of the user's favourite cards inside the card screen; close() takes it away. */
class TimerFragment : Fragment() {
    /** The countdown the pay screen's back button cancels (ViewClickListener kind 8). */
    var countDownTimer: android.os.CountDownTimer? = null

    fun close() {
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}

/** The virtual-card panel (ShowVirtualCardAction). */
typealias VirtualCardFragment2 = TransportCardChildFragment

// The panel under the names the activity and the Transport tab call it by: its own view model, its
// dialogs stopped, and the Bluetooth permissions it asked for given (its BLE pay sheet opens).
fun VirtualCardFragment2.getViewModel() = mVirtualCardFragmentViewModel
fun VirtualCardFragment2.cancel() = cancelDialogs()
fun VirtualCardFragment2.onNotificationPermissionGranted() = requestBlePermissions()

/**
 * Another page with a card-number field (CardNumberWatcher's third owner) and a card name, a virtual
 * card's sheet of another version (EditorActionHandler's last mode): nothing creates it.
 */
abstract class CardNumberInputFragment : androidx.fragment.app.DialogFragment() {
    lateinit var cardNumberEditText: TextInputEditText
    lateinit var cardNameEditText: android.widget.EditText
    var stateHolder: ((Pair<String, ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo>) -> Unit)? = null
    lateinit var info: ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
    lateinit var vid: String
    var selectedColor = 0
}

/** Observers of a screen's live data, by kind. 5: a request of the card pages (target CardNavigationFragment) failed. */
class ResultObserver(val target: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            5 -> if (value is Exception) (target as CardNavigationFragment).handleRequestError(value)
        }
    }
}

/** Delayed steps of a page, by kind. 7: the attach page's back press (target AttachCardFragment) is no longer armed. */
class FragmentRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            7 -> {
                val page = target as AttachCardFragment
                page.backPressedOnce = false
                (page.activity as? BaseActivity)?.hideMessage()
            }
        }
    }
}

/** Delayed steps of a screen, by kind. 18: the card screen's back press on its web page (target CardNavigationFragment) is no longer armed. */
class ScrollRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            18 -> {
                val screen = target as CardNavigationFragment
                screen.exitPending = false
                (screen.activity as? BaseActivity)?.hideMessage()
            }
        }
    }
}
