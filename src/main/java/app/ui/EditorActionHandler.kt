/*
 * Handles the soft keyboard's Done action (actionId 6, EditorInfo.IME_ACTION_DONE) for several
 * screens, choosing the behavior by the integer mode given at construction and casting the held
 * fragment to the type that mode expects. Each branch reads the fragment's text fields, cleans or
 * parses them, usually hides the keyboard, and then passes the result on to a view model
 * coroutine, a navigation call, a callback held by the fragment, or a dialog dismissal. The mode
 * and the fragment must match, because a mismatched pair throws a ClassCastException at the cast.
 * Only the amount branch can return true; every other branch returns false.
 */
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
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/**
 * The fragment is stored as a plain Fragment and cast on each call, so one handler type serves
 * every screen; it must be attached to an editor that belongs to the fragment it holds.
 */
class EditorActionHandler(
    val fragment: Fragment,
    val mode: Int
) : TextView.OnEditorActionListener {

    /**
     * Created on the first Done in mode 5 and then kept, so later presses hand the same observer
     * instance to the LiveData instead of a new one each time.
     */
    private var emailObserver: EmailViewObserver? = null

    /**
     * Returning true tells the TextView the action was consumed; returning false lets the default
     * handling of the action run as well.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        when (mode) {
            0 -> {
                if (actionId == 6) {
                    val fragment = this.fragment as AmountFragment
                    // The submitting flag guards against a second Done while one is being handled.
                    // It is cleared only on the two rejection paths below, so after a successful
                    // submit it stays set and later presses return false.
                    if (!fragment.submitting) {
                        fragment.submitting = true
                        var amountStr = fragment.amountEditText.text.toString()
                        try {
                            // Hiding the keyboard is best effort: a missing activity or a null
                            // current focus throws here, the exception is swallowed, and the
                            // amount is still processed.
                            val imm = fragment.requireActivity().getSystemService("input_method") as InputMethodManager
                            imm.hideSoftInputFromWindow(fragment.requireActivity().currentFocus!!.windowToken, 0)
                        } catch (e: Exception) {}
                        var amountKopecks: Int
                        try {
                            // fractional part, padded or cut to two digits
                            var kopecks = "00"
                            // Worked example: "12.345" is cut to "12.34", kopecks becomes "34",
                            // the integer part becomes "12", and "1234" parses to 1234. "12.5"
                            // pads to "50" and gives 1250. ".5" has its dot at index 0, so the
                            // integer part becomes "0" and "050" parses to 50. "12." keeps kopecks
                            // "00" and gives 1200.
                            if (amountStr.contains(".")) {
                                if (amountStr.indexOf(".") < amountStr.length - 1) {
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
                                amountStr = if (amountStr.indexOf(".") > 0) {
                                    amountStr.substring(0, amountStr.indexOf("."))
                                } else "0"
                            }
                            // Input without a dot keeps kopecks "00", so "7" becomes 700. Any text
                            // that Integer.parseInt rejects, such as letters, a second dot or a
                            // value beyond the Int range, goes to the catch below.
                            amountKopecks = Integer.parseInt(amountStr + kopecks)
                            // Amounts under the fragment's minimum are rejected without a message.
                            // The flag is cleared so the user can edit and press Done again, and
                            // true still marks the action as handled.
                            if (amountKopecks < fragment.minAmount) {
                                fragment.submitting = false
                                return true
                            }
                        } catch (e: Exception) {
                            fragment.submitting = false
                            return true
                        }

                        // The amount is stored as a whole number of kopecks, that is, hundredths
                        // of the entered value.
                        fragment.viewModel.amount = amountKopecks
                        if (App.isFastPay) {
                            (fragment.activity as FastPayActivity).setMode(false)
                        } else {
                            (fragment.requireParentFragment() as CardNavigationFragment).checkAndOpen(false)
                        }
                        return true
                    }
                }
                return false
            }
            1 -> {
                if (actionId == 6) {
                    val fragment = this.fragment as CardNumberFragment
                    // Here isNumberValid works as a one-shot guard. It is set before any check and
                    // never cleared in this method, so only the first Done in this fragment runs
                    // the lookup.
                    if (!fragment.isNumberValid) {
                        fragment.isNumberValid = true
                        val input = fragment.cardNumberEditText.text.toString()
                        // All whitespace is removed before any length or format check, including
                        // the spaces of a grouped display such as "1234 5678".
                        val p = Pattern.compile("\\s+")
                        val m = p.matcher(input)
                        val number = m.replaceAll("")
                        val allowedLengths = FeatureFlags.getCardNumberLengths()
                        // The number goes ahead if it is non-empty and at least one of these
                        // holds: no lengths are configured, its length is listed, or the view
                        // model accepts its format. Otherwise the final else branch reports
                        // through startLoading with true as its second argument.
                        if (number.isNotEmpty() && (allowedLengths.isEmpty() || allowedLengths.contains(number.length) || fragment.cardNumberViewModel.isCardNumberFormatValid(number))) {
                            fragment.startLoading(0, false)
                            var item: FavoriteCardItem? = null
                            // The loop does not stop at a match, so if items holds duplicate
                            // numbers the last matching favorite wins.
                            for (i in fragment.items) {
                                if (i.number == number) item = i
                            }
                            // Shared card info is reset before any of the submit or open calls
                            // below, so every path starts from a cleared state.
                            fragment.sharedCardInfoViewModel.reset()
                            if (item != null) {
                                // A saved favorite that is a virtual card opens directly when a
                                // non-empty id is found. Without one, it is submitted like any
                                // other favorite, with stateNone and a null third argument.
                                if (fragment.virtualCardViewModel.isVirtualCard(item.number)) {
                                    val vid = fragment.virtualCardViewModel.getCardId(item.number)
                                    if (vid != null && vid.isNotEmpty()) {
                                        fragment.virtualCardViewModel.openVirtualCard(fragment.requireActivity(), vid)
                                    } else {
                                        fragment.cardNumberViewModel.submitCardNumber(fragment.sharedCardInfoViewModel.stateNone, item.number, null)
                                    }
                                } else {
                                    fragment.cardNumberViewModel.submitCardNumber(fragment.sharedCardInfoViewModel.stateNone, item.number, null)
                                }
                            } else if (fragment.virtualCardViewModel.isVirtualCard(number)) {
                                val vid = fragment.virtualCardViewModel.getCardId(number)
                                if (vid != null && vid.isNotEmpty()) {
                                    fragment.virtualCardViewModel.openVirtualCard(fragment.requireActivity(), vid)
                                } else {
                                    // Same three-way choice as for an unknown plain number below.
                                    // A valid format is submitted with stateClosed and 3, after
                                    // stateClosed is also stored as selectedIndex. A length
                                    // outside a non-empty allowed list goes to startLoading.
                                    // Anything else is submitted with stateNone.
                                    val valid = fragment.cardNumberViewModel.isCardNumberFormatValid(number)
                                    if (valid) {
                                        fragment.sharedCardInfoViewModel.selectedIndex = fragment.sharedCardInfoViewModel.stateClosed
                                        fragment.cardNumberViewModel.submitCardNumber(fragment.sharedCardInfoViewModel.stateClosed, number, 3)
                                    } else if (allowedLengths.isNotEmpty() && !allowedLengths.contains(number.length)) {
                                        // The first argument is 1 only when the length-check flag
                                        // is on and the stripped number has 16 to 19 digits. For
                                        // example, a 17-digit number gives 1 and a 12-digit number
                                        // gives 0.
                                        fragment.startLoading(if (FeatureFlags.isLengthCheckEnabled() && number.length in 16..19) 1 else 0, true)
                                    } else {
                                        fragment.cardNumberViewModel.submitCardNumber(fragment.sharedCardInfoViewModel.stateNone, number, null)
                                    }
                                }
                            } else {
                                val valid = fragment.cardNumberViewModel.isCardNumberFormatValid(number)
                                if (valid) {
                                    fragment.sharedCardInfoViewModel.selectedIndex = fragment.sharedCardInfoViewModel.stateClosed
                                    fragment.cardNumberViewModel.submitCardNumber(fragment.sharedCardInfoViewModel.stateClosed, number, 3)
                                } else if (allowedLengths.isNotEmpty() && !allowedLengths.contains(number.length)) {
                                    fragment.startLoading(if (FeatureFlags.isLengthCheckEnabled() && number.length in 16..19) 1 else 0, true)
                                } else {
                                    fragment.cardNumberViewModel.submitCardNumber(fragment.sharedCardInfoViewModel.stateNone, number, null)
                                }
                            }
                        } else {
                            // Reached for an empty number or one that fails all three tests of the
                            // gate above. The same 16..19 rule picks the first argument, so an
                            // empty input always gives 0.
                            fragment.startLoading(if (FeatureFlags.isLengthCheckEnabled() && number.length in 16..19) 1 else 0, true)
                        }
                    }
                }
                return false
            }
            2 -> {
                if (actionId == 6) {
                    val fragment = this.fragment as EmailEditFragment
                    // Lower-casing uses the root locale, so the same input lower-cases the same
                    // way under every device locale.
                    var email = fragment.editEmail.text.toString().lowercase(Locale.ROOT)
                    // Trimming and filtering run only for non-empty text. The field is rewritten
                    // either way, so the user always sees the lower-cased result.
                    if (email.isNotEmpty()) {
                        val emailChars = email.trim().toCharArray()
                        val filteredEmailBuilder = java.util.ArrayList<Char>()
                        for (c in emailChars) {
                            // drop surrogates, non-spacing marks and other symbols (e.g. emoji)
                            val type = Character.getType(c)
                            if (type != 19 && type != 6 && type != 28) filteredEmailBuilder.add(c)
                        }
                        email = String(filteredEmailBuilder.toCharArray())
                    }
                    fragment.editEmail.setText(email)
                    try {
                        val imm = fragment.requireActivity().getSystemService("input_method") as InputMethodManager
                        imm.hideSoftInputFromWindow(fragment.requireActivity().currentFocus!!.windowToken, 0)
                    } catch (e: Exception) {}
                    val vm = fragment.viewModel
                    // The address is read back from the field after setText, not from the local
                    // variable, so what is sent is exactly what the field now shows.
                    val newEmail = fragment.editEmail.text.toString()
                    // The change runs in viewModelScope, so it continues past this fragment's view
                    // and is cancelled only when the view model is cleared.
                    vm.viewModelScope.launch(block = ChangeEmailAction(newEmail, vm))
                }
                return false
            }
            3 -> {
                if (actionId == 6) {
                    val fragment = this.fragment as FavoriteBottomSheetDialogFragment
                    // The card name is trimmed before filtering, so leading or trailing spaces
                    // never count against the empty check below.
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

                    val allowedLengths = fragment.numberLengths
                    // lengthValid passes when no lengths are set, when the number field is empty,
                    // or when the whitespace-stripped length is listed. An empty number still
                    // fails formatValid on the next line, since formatValid requires a non-empty
                    // field.
                    val lengthValid = allowedLengths == null || allowedLengths.isEmpty() || fragment.cardNumberEditText.text.toString().length == 0 || allowedLengths.contains(Pattern.compile("\\s+").matcher(fragment.cardNumberEditText.text.toString()).replaceAll("").length)
                    // For an existing card, containsNumber must return false for the stripped
                    // number. A new card skips that duplicate check.
                    val formatValid = lengthValid && fragment.cardNumberEditText.text.toString().length != 0 && (fragment.isNewCard || !fragment.containsNumber(Pattern.compile("\\s+").matcher(fragment.cardNumberEditText.text.toString()).replaceAll("")))

                    if (formatValid) {
                        // The error display is posted through runOnUiThread; when the caller is
                        // already on the main thread, that call runs the block at once.
                        fragment.requireActivity().runOnUiThread { fragment.showNumberError(false) }
                        val cardController = fragment.cardController
                        if (cardController != null) {
                            val num = Pattern.compile("\\s+").matcher(fragment.cardNumberEditText.text.toString()).replaceAll("")
                            // The name is passed as null only when both the field and initialName
                            // are empty. If the field was cleared but an initial name existed, an
                            // empty string is sent instead, which is distinct from null.
                            val name = if (fragment.cardNameEditText.text.toString().isEmpty() && fragment.initialName.isNullOrEmpty()) null else fragment.cardNameEditText.text.toString()
                            cardController.invoke(FavoriteCardItem(num, name, fragment.selectedColor))
                        }
                        // The dialog closes after a valid entry even when no cardController is
                        // set; in that case nothing is reported.
                        fragment.dismiss()
                    } else {
                        fragment.requireActivity().runOnUiThread { fragment.showNumberError(true) }
                    }
                }
                return false
            }
            4 -> {
                if (actionId == 6) {
                    val fragment = this.fragment as ProfileFragment
                    // Both names go through the view model's sanitizeName and are written back to
                    // the fields. The values launched below are read from the fields after that
                    // write.
                    fragment.editFirstName.setText(fragment.viewModel.sanitizeName(fragment.editFirstName.text.toString()))
                    fragment.editLastName.setText(fragment.viewModel.sanitizeName(fragment.editLastName.text.toString()))
                    try {
                        val imm = fragment.requireActivity().getSystemService("input_method") as InputMethodManager
                        imm.hideSoftInputFromWindow(fragment.requireActivity().currentFocus!!.windowToken, 0)
                    } catch (e: Exception) {}
                    val vm = fragment.viewModel
                    val firstName = fragment.editFirstName.text.toString()
                    val lastName = fragment.editLastName.text.toString()
                    // Like the email change, this runs in viewModelScope rather than in the
                    // fragment's own scope.
                    vm.viewModelScope.launch(block = UpdatePersonalDataAction(firstName, lastName, vm))
                }
                return false
            }
            5 -> {
                // The cast comes before the actionId check, so in this mode every editor action,
                // not just Done, requires the fragment to be an EmailView.
                val fragment = this.fragment as EmailView
                if (actionId == 6) {
                    val logger = DeviceUtils.logger
                    AppLogger.log(logger, "SignupEmail", "action done")
                    try {
                        val imm = fragment.requireActivity().getSystemService("input_method") as InputMethodManager
                        imm.hideSoftInputFromWindow(fragment.requireActivity().currentFocus!!.windowToken, 0)
                    } catch (e: Exception) {}

                    // Registration is tied to viewLifecycleOwner, so LiveData removes the observer
                    // when the fragment's view is destroyed. Because the instance is cached,
                    // repeat presses pass the same observer with the same owner.
                    val observer = emailObserver ?: EmailViewObserver(fragment, 6).also { emailObserver = it }
                    fragment.getSignupViewModel().flagB.observe(fragment.viewLifecycleOwner, observer)

                    AppLogger.log(logger, "SignupEmail", "to signup")
                    val vm = fragment.getSignupViewModel()
                    // The address comes from v, the TextView that fired the action. It is sent
                    // without the lower-casing or character filtering applied in mode 2.
                    val mail = v.text.toString()
                    vm.viewModelScope.launch(block = SignupEmailAction(vm, mail))
                }
                return false
            }
            6 -> {
                if (actionId == 6) {
                    val fragment = this.fragment as LastNameView
                    // lifecycleScope ties this work to the fragment's lifecycle, so it is
                    // cancelled when the fragment is destroyed.
                    fragment.lifecycleScope.launch(block = VirtualCardAction(fragment))
                }
                return false
            }
            else -> {
                if (actionId == 6) {
                    val fragment = this.fragment as CardNumberInputFragment
                    // Applies the same trimming and symbol filtering as the favorite dialog in
                    // mode 3.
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
                        // The name falls back to an empty string, not null, only when both the
                        // field and info.name are empty. It is paired with vid and the selected
                        // color before being handed to stateHolder.
                        val name = if (fragment.cardNameEditText.text.toString().isEmpty() && fragment.info.name.isNullOrEmpty()) "" else fragment.cardNameEditText.text.toString()
                        stateHolder.invoke(Pair(fragment.vid, VirtualCardVisualInfo(name, fragment.selectedColor)))
                    }
                    // The dialog is dismissed whether or not a stateHolder was present.
                    fragment.dismiss()
                }
                return false
            }
        }
    }
}
