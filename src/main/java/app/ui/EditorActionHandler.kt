package app.ui

import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.background.CardNavigationFragment
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/**
 * Handles the keyboard action of one input screen. mode picks the screen, and the fragment is cast
 * to that screen's type, so a mode that does not match the fragment throws ClassCastException when
 * the action arrives.
 */
class EditorActionHandler(
    val fragment: Fragment,
    val mode: Int
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        when (mode) {
            0 -> {
                // 6 is EditorInfo.IME_ACTION_DONE. Every other action is left to the TextView.
                if (actionId == 6) {
                    val fragment = this.fragment as AmountFragment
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
                return false
            }
            5 -> {
                // The cast happens before the action check, so a mismatched fragment fails on any
                // editor action.
                val fragment = this.fragment as MailInputFragment
                if (actionId == 6) {
                    val logger = DeviceUtils.logger
                    AppLogger.log(logger, "SignupEmail", "action done")
                    try {
                        val imm = fragment.requireActivity().getSystemService("input_method") as InputMethodManager
                        imm.hideSoftInputFromWindow(fragment.requireActivity().currentFocus!!.windowToken, 0)
                    } catch (e: Exception) {}

                    // The observer is tied to viewLifecycleOwner, so LiveData removes it when the
                    // fragment's view is destroyed.
                    fragment.getSignupViewModel().flagB.observe(fragment.viewLifecycleOwner, EmailViewObserver(fragment, 6))

                    AppLogger.log(logger, "SignupEmail", "to signup")
                    val vm = fragment.getSignupViewModel()
                    // This reads the TextView that fired the action, not a field of the fragment.
                    val mail = v.text.toString()
                    vm.viewModelScope.launch(block = SignupEmailAction(vm, mail))
                }
                return false
            }
            6 -> {
                if (actionId == 6) {
                    val fragment = this.fragment as LastNameView
                    // lifecycleScope cancels this work when the fragment is destroyed, unlike the
                    // viewModelScope launches above.
                    fragment.lifecycleScope.launch(block = VirtualCardAction(fragment))
                }
                return false
            }
            else -> {
                if (actionId == 6) {
                    val fragment = this.fragment as CardNumberInputFragment
                    fragment.cardNameEditText.setText(fragment.cardNameEditText.text.toString().trim())
                    if (fragment.cardNameEditText.text.toString().isNotEmpty()) {
                        val nameChars = fragment.cardNameEditText.text.toString().toCharArray()
                        val filteredNameBuilder = java.util.ArrayList<Char>()
                        for (c in nameChars) {
                            // drop surrogates, non-spacing marks and other symbols (e.g. emoji)
                            val type = Character.getType(c)
                            if (type != 19 && type != 6 && type != 28) filteredNameBuilder.add(c)
                        }
                        fragment.cardNameEditText.setText(String(filteredNameBuilder.toCharArray()))
                    }
                    val stateHolder = fragment.stateHolder
                    if (stateHolder != null) {
                        // Unlike mode 3, an empty name is sent as "" rather than null.
                        val name = if (fragment.cardNameEditText.text.toString().isEmpty() && fragment.info.name.isNullOrEmpty()) "" else fragment.cardNameEditText.text.toString()
                        stateHolder.invoke(Pair(fragment.vid, VirtualCardVisualInfo(name, fragment.selectedColor)))
                    }
                    // The dialog is dismissed even when stateHolder is null.
                    fragment.dismiss()
                }
                return false
            }
        }
    }
}
