/*
 * Keeps a card number field formatted and sized as the user types. The mode picks one of three
 * host fragments. In mode 0, onTextChanged strips whitespace, reformats the digits through
 * SecureSettings.formatMasked, writes them back and recomputes the cursor. afterTextChanged then
 * scales the text size to fit the width in every mode; in mode 0 it also validates the number and
 * calls startLoading. Each handler detaches this watcher before changing the field and reattaches
 * it after, so its own edits do not call it again.
 */
package app.ui

import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import androidx.fragment.app.Fragment
import app.settings.SecureSettings
import java.util.regex.Pattern
import android.util.TypedValue

/**
 * owner must match mode: 0 needs a CardNumberFragment, 1 a FavoriteBottomSheetDialogFragment, and
 * any other value a CardNumberInputFragment, or the casts throw. maxTextSize is in pixels.
 */
class CardNumberWatcher(
    val owner: Fragment,
    val maxTextSize: Float,
    val mode: Int
) : TextWatcher {

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only mode 0 reformats. Null input and input of three characters or fewer are left as
        // typed.
        when (mode) {
            0 -> {
                if (s.isNullOrEmpty() || s.length <= 3) return
                val fragment = owner as CardNumberFragment
                val editText = fragment.cardNumberEditText
                editText.removeTextChangedListener(this)

                val digitsOnly = s.toString()
                    .replace(Pattern.compile("\\s+").toRegex(), "").trim().toString()
                var adjustedStart = start
                if (s.contains(" ")) {
                    // When spaces are present, start counts them, so a quarter of start is taken
                    // off to approach a digit index; for example, start 10 gives 10 - 10 / 4 = 8.
                    adjustedStart -= start / 4
                }
                val formatted: CharSequence
                // A single-character deletion at a digit index divisible by 3 also drops the
                // character before start, because prefix ends at start - 1. For example, with
                // start 6, characters 0 to 4 and 6 onward are kept and the one at 5 is lost.
                if (before == 1 && adjustedStart % 3 == 0 && digitsOnly.length > adjustedStart) {
                    val prefix = if (start > 0) s.toString().substring(0, start - 1) else ""
                    val suffix = if (s.toString().length > start) s.toString().substring(start) else ""
                    val modified = (prefix + suffix)
                        .replace(Pattern.compile("\\s+").toRegex(), "")
                    formatted = SecureSettings.formatMasked(modified.trim().toString(), false)
                } else {
                    formatted = SecureSettings.formatMasked(digitsOnly, false)
                }
                editText.setText(formatted)

                // Restore the cursor near the edit point, taking the inserted spaces into account
                var cursorPos = editText.text!!.length
                val text = editText.text
                if (text != null && text.contains(" ")) {
                    // On insertion, the cursor goes after the inserted digits plus one position
                    // per three of them: adjustedStart 5 and count 1 give 6 + 6 / 3 = 8, capped at
                    // the text length.
                    cursorPos = if (count > 0) {
                        val inserted = adjustedStart + count
                        (inserted + inserted / 3).coerceAtMost(cursorPos)
                    } else if (before > 0) {
                        var pos = start
                        // On deletion with exactly 12 digits, the cursor goes to start + start -
                        // start % 3; start 7 gives 7 + 7 - 1 = 13. Otherwise it steps back one
                        // when start is a multiple of 4 or the deletion matched the condition
                        // above. The result is clamped to the text.
                        if (digitsOnly.length == 12) {
                            pos = pos + pos - pos % 3
                        } else if (pos % 4 == 0 || (adjustedStart % 3 == 0 && before == 1)) {
                            pos -= 1
                        }
                        pos.coerceAtMost(cursorPos).coerceAtLeast(0)
                    } else {
                        cursorPos
                    }
                } else {
                    // Without spaces in the new text, insertion puts the cursor at adjustedStart +
                    // count. Deletion uses the same start + start - start % 3 rule for up to 12
                    // digits and keeps start for longer numbers.
                    cursorPos = if (count > 0) {
                        (adjustedStart + count).coerceAtMost(cursorPos)
                    } else if (before > 0) {
                        val pos = if (digitsOnly.length <= 12) {
                            start + start - start % 3
                        } else {
                            start
                        }
                        pos.coerceAtMost(cursorPos).coerceAtLeast(0)
                    } else {
                        cursorPos
                    }
                }
                editText.setSelection(cursorPos)
                editText.addTextChangedListener(this)
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // Shrink or grow the text so that the card number fits the available width
        when (mode) {
            0 -> {
                val fragment = owner as CardNumberFragment
                val editText = fragment.cardNumberEditText
                editText.removeTextChangedListener(this)
                val bounds = Rect()
                // Only mode 0 takes imageAction's width off the usable width; the other modes use
                // the full field width.
                val viewWidth = editText.width - fragment.imageAction.width
                val paint = editText.paint
                paint.getTextBounds(editText.text.toString(), 0, editText.text.toString().length, bounds)
                // This makes one step per text change with a dead band. At 90% of the width or
                // more, the size shrinks by 5%; below 85% it grows by 5%. For example, with 1000
                // px usable, text 920 px wide shrinks, 800 px grows and 870 px stays.
                when {
                    bounds.width().toDouble() >= viewWidth * 0.9 ->
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (editText.textSize * 0.95).toFloat())
                    bounds.width().toDouble() < viewWidth * 0.85 ->
                        if ((editText.textSize * 1.05) < maxTextSize) {
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (editText.textSize * 1.05).toFloat())
                        } else {
                            // When a 5% step would reach maxTextSize, the size snaps to it, which
                            // also pulls a size already above the cap back down.
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize)
                        }
                }
                editText.addTextChangedListener(this)
                // Validation sees the text after formatting and resizing, with the listener
                // attached again.
                fragment.cardNumberViewModel.validateCardNumber(editText.text.toString())
                fragment.startLoading(0, false)
            }
            1 -> {
                val fragment = owner as FavoriteBottomSheetDialogFragment
                val editText = fragment.cardNumberEditText
                editText.removeTextChangedListener(this)
                val bounds = Rect()
                val viewWidth = editText.width
                val paint = editText.paint
                paint.getTextBounds(editText.text.toString(), 0, editText.text.toString().length, bounds)
                when {
                    bounds.width().toDouble() >= viewWidth * 0.9 ->
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (editText.textSize * 0.95).toFloat())
                    bounds.width().toDouble() < viewWidth * 0.85 ->
                        if ((editText.textSize * 1.05) < maxTextSize) {
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (editText.textSize * 1.05).toFloat())
                        } else {
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize)
                        }
                }
                editText.addTextChangedListener(this)
            }
            else -> {
                val fragment = owner as CardNumberInputFragment
                val editText = fragment.cardNumberEditText
                editText.removeTextChangedListener(this)
                val bounds = Rect()
                val viewWidth = editText.width
                val paint = editText.paint
                paint.getTextBounds(editText.text.toString(), 0, editText.text.toString().length, bounds)
                when {
                    bounds.width().toDouble() >= viewWidth * 0.9 ->
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (editText.textSize * 0.95).toFloat())
                    bounds.width().toDouble() < viewWidth * 0.85 ->
                        if ((editText.textSize * 1.05) < maxTextSize) {
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (editText.textSize * 1.05).toFloat())
                        } else {
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize)
                        }
                }
                editText.addTextChangedListener(this)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
}
