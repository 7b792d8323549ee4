/*
 * A TextWatcher whose behaviour is chosen by kind. With kind 0 it only clears the owner's number
 * error after each edit, on the UI thread. With any other kind it rewrites the card number field
 * as the user types: whitespace is stripped, the rest goes through SecureSettings.formatMasked,
 * and the caret is kept at the end.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import app.settings.SecureSettings
import java.util.regex.Pattern

class CardNumberTextWatcher(
    val owner: FavoriteBottomSheetDialogFragment,
    val kind: Int
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        when (kind) {
            0 -> return
            1 -> return
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (kind) {
            0 -> return
            else -> {
                // Reformatting starts only at four or more characters, so the first three
                // keystrokes are left untouched.
                if (s != null && s.isNotEmpty() && s.length > 3) {
                    // The watcher detaches itself before setText and reattaches afterwards, since
                    // setText would otherwise call onTextChanged again and loop.
                    owner.cardNumberEditText.removeTextChangedListener(this)
                    val rawString = s.toString()
                    // Removes every run of whitespace, so "1234 5678" becomes "12345678" before it
                    // is formatted again.
                    val digitString = Pattern.compile("\\s+").matcher(rawString).replaceAll("")
                    owner.cardNumberEditText.setText(SecureSettings.formatMasked(digitString, false))
                    // Keeps the caret after the last character of the reformatted text.
                    owner.cardNumberEditText.setSelection(owner.cardNumberEditText.text!!.length)
                    owner.cardNumberEditText.addTextChangedListener(this)
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            0 -> owner.requireActivity().runOnUiThread { owner.showNumberError(false) }
            else -> return
        }
    }
}
