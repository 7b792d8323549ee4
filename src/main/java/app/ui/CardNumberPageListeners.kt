package app.ui

import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Observer
import app.settings.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Clicks on a screen's views, by its owner and kind. On the card-number page (CardNumberFragment):
 * 0 the scan icon (shown while no whole number is typed) asks the camera for the number; 1 the
 * balance icon and 2 the balance button check the typed number, as Done on the keyboard does.
 * It also observes the region screen's view model (RegionSelectFragment): kind 0 the regions (the
 * region sheet can open once there are some), kind 1 the selected region's name (the title), kind
 * 2 the loading of the region's data.
 */
class RegionObserver(private val owner: Any, private val kind: Int) : View.OnClickListener, Observer<Any?> {
    override fun onClick(view: View) {
        when (owner) {
            is CardNumberFragment -> when (kind) {
                // Mode 0 is the card-number scan: the activity puts the result into the number field.
                0 -> (owner.activity as? NewMainActivity)?.openScanner(0)
                else -> owner.cardNumberEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
        }
    }

    override fun onChanged(value: Any?) {
        when (owner) {
            is RegionSelectFragment -> when (kind) {
                0 -> owner.rootView?.findViewById<View>(R.id.citySelector)?.isEnabled = !(value as List<*>?).isNullOrEmpty()
                1 -> if (!(value as String?).isNullOrEmpty()) owner.title.text = value as String
                else -> owner.onRegionLoading(value == true)
            }
        }
    }
}

/**
 * Layout passes of the card-number page (kind 0): once the card body is laid out, the page scrolls
 * back to its top when no number has been typed yet.
 */
class CardLayoutListener(private val fragment: CardNumberFragment, private val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (fragment.view == null || !fragment.cardNumberEditText.text.isNullOrEmpty()) return
        fragment.scrollView.scrollTo(0, 0)
    }
}

/**
 * The number field's error (CardNumberFragment.startLoading): with [show] it tells why the typed
 * number is refused, 1 for a number of no card the region issues (mask and Luhn check) and 0 for a
 * number of the wrong length, and another number can be checked; without it the error goes.
 */
class CardFetcher(private val fragment: CardNumberFragment, private val kind: Int, private val show: Boolean) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val layout = fragment.cardNumberLayout ?: return
        if (!show) {
            layout.error = null
            return
        }
        // The refused number ends the attempt: another one can be checked.
        fragment.isNumberValid = false
        layout.error = if (kind == 1) {
            fragment.getString(R.string.invalid_card_number)
        } else {
            // For example, lengths 16 and 19 give "16 or 19".
            val lengths = FeatureFlags.getCardNumberLengths().joinToString(", ")
            val conjunction = fragment.getString(R.string.card_number_lengths_conjunction)
            fragment.getString(R.string.must_be_of, lengths.replace(Regex(", (?=[^,]*$)"), " $conjunction "))
        }
    }
}
