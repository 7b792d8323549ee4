package app.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.background.CardNavigationFragment
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

/**
 * The amount page of the card screen (its optionsFragment, which AmountSelectionCoroutine opens)
 * for a product with a range of amounts: the product, the amounts it takes and the field for the
 * amount to pay. The keyboard's Done on the field (AmountEditorAction) and the button (ViewClickListener
 * kind 0, which sends Done) check the amount against minAmount and hand it on through
 * viewModel.amount, unless one is being submitted (submitting) or the page loads (isLoading).
 */
class AmountFragment : Fragment() {

    val viewModel: SharedCardInfoViewModel by activityViewModels()

    lateinit var amountEditText: EditText

    /** The least amount the product takes, in kopecks. */
    var minAmount = 0
    var submitting = false
    var isLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_amount, container, false)
        amountEditText = view.findViewById(R.id.amountEditText)
        val operation = viewModel.operation
        minAmount = operation?.min ?: 0
        view.findViewById<TextView>(R.id.amountTitle).text = operation?.description ?: ""
        val format = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
        view.findViewById<TextView>(R.id.amountLimits).text =
            getString(R.string.amount_limits, format.format(minAmount / 100f), format.format((operation?.max ?: 0) / 100f))
        amountEditText.setOnEditorActionListener(AmountEditorAction(this))
        view.findViewById<View>(R.id.amountButton).setOnClickListener(ViewClickListener(this, 0))
        return view
    }
}

/**
 * The keyboard action of the amount page (EditorActionHandler merged it as its mode 0; it stands
 * here once).
 */
class AmountEditorAction(val fragment: AmountFragment) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // 6 is EditorInfo.IME_ACTION_DONE. Every other action is left to the TextView.
        if (actionId == 6) {
            // submitting blocks a second Done while one is in progress. It is cleared only
            // on rejected input and stays set after a successful submit.
            if (!fragment.submitting) {
                fragment.submitting = true
                var amountStr = fragment.amountEditText.text.toString()
                try {
                    // Hiding the keyboard is best effort. With no focused view,
                    // currentFocus!! throws and the catch swallows it.
                    val imm = fragment.requireActivity().getSystemService("input_method") as InputMethodManager
                    imm.hideSoftInputFromWindow(fragment.requireActivity().currentFocus!!.windowToken, 0)
                } catch (e: Exception) {}
                var amountKopecks: Int
                try {
                    // fractional part, padded or cut to two digits
                    var kopecks = "00"
                    // Without a dot, the whole text is rubles and kopecks stays "00".
                    if (amountStr.contains(".")) {
                        // A trailing dot, as in "12.", keeps kopecks at "00".
                        if (amountStr.indexOf(".") < amountStr.length - 1) {
                            // More than two fractional digits are cut, not rounded:
                            // "12.345" becomes "12.34".
                            if (amountStr.indexOf(".") < amountStr.length - 3) {
                                amountStr = amountStr.substring(0, amountStr.indexOf(".") + 3)
                            }
                            kopecks = amountStr.substring(amountStr.indexOf(".") + 1)
                            if (kopecks.length > 2) {
                                kopecks = kopecks.substring(0, 2)
                            } else if (kopecks.length == 1) {
                                kopecks = kopecks + "0"
                            }
                        }
                        // A leading dot has no ruble part, so ".5" gives "0" and "50".
                        amountStr = if (amountStr.indexOf(".") > 0) {
                            amountStr.substring(0, amountStr.indexOf("."))
                        } else "0"
                    }
                    // Joining the parts yields kopecks: "12.5" gives "1250", which is
                    // 1250, and "7" gives "700". Other non-digit characters, such as a
                    // comma, or a value above Int.MAX_VALUE make parseInt throw, and the
                    // input is rejected below.
                    amountKopecks = Integer.parseInt(amountStr + kopecks)
                    // Returning true consumes the action, so the TextView runs no default
                    // Done handling for rejected input.
                    if (amountKopecks < fragment.minAmount) {
                        fragment.submitting = false
                        return true
                    }
                } catch (e: Exception) {
                    fragment.submitting = false
                    return true
                }

                fragment.viewModel.amount = amountKopecks
                if (App.isFastPay) {
                    (fragment.activity as FastPayActivity).setMode(false)
                } else {
                    (fragment.requireParentFragment() as CardNavigationFragment).checkAndOpen(false)
                }
                return true
            }
        }
        // This is reached when the action is not Done or a submit is already running. The
        // TextView then handles the action itself.
        return false
    }
}
