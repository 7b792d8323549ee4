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
