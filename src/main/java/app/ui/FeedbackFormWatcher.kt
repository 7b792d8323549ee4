/*
 * One TextWatcher type serves several fields of FeedbackFragment, and kind picks its behaviour.
 * For kinds 0 to 2, the before and during callbacks go to empty helpers. After a change, those
 * kinds clear isTextValid, isEmailValid or isNameValid when the new text passes the matching
 * check. Any other kind drives the card number field. During a change it detaches itself, rewrites
 * the text through SecureSettings.formatMasked, places the cursor and then re-attaches. After a
 * change it toggles numberSelector and carries out a pending focus clear.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.settings.SecureSettings
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel
import screens.FeedbackFragment

class FeedbackFormWatcher(val fragment: FeedbackFragment, val kind: Int) : TextWatcher {
    /**
     * No kind does anything here, since all three helpers called here have empty bodies.
     */
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
        when (kind) {
            0 -> {
                ignoreChangeOne(charSequence, i, i2, i3)
            }

            1 -> {
                ignoreChangeTwo(charSequence, i, i2, i3)
            }

            2 -> {
                ignoreChangeThree(charSequence, i, i2, i3)
            }

            else -> {

            }
        }
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
        when (kind) {

            0 -> {
                ignoreChangeFour(charSequence, i, i2, i3)
            }

            1 -> {
                ignoreChangeFive(charSequence, i, i2, i3)
            }

            2 -> {
                ignoreChangeSix(charSequence, i, i2, i3)
            }

            else -> {
                // Null text, or text of three characters or fewer, is left exactly as typed.
                if (charSequence != null && (charSequence.isNotEmpty() && charSequence.length > 3)) {
                    // Detaching first keeps the setText calls below from calling back into this
                    // method while the text is rewritten.
                    fragment.editCardNumber.removeTextChangedListener(this)
                    val source = charSequence.toString().replace("\\s+".toRegex(), "")
                    val removeSpacesCharSequence =
                        source.trim()

                    // This turns the text offset i into a digit offset, taking one space for every
                    // four characters. With spaces, i = 10 gives start = 10 - 10/4 = 8.
                    var start = i
                    if (charSequence.contains(" ")) {
                        start -= (i / 4)
                    }
                    // When one character went away at a digit offset that is a multiple of 3, the
                    // character just before i is dropped as well. For example, removing the space
                    // from "123 456" leaves "123456" with i = 3, so part1 = "12", part2 = "456",
                    // and "12456" is formatted.
                    if (i2 == 1 && start % 3 == 0 && removeSpacesCharSequence.length > start) {
                        var part1 = ""
                        var part2 = ""
                        if (i > 0) {
                            part1 = charSequence.toString().substring(0, i - 1)
                        }
                        if (charSequence.toString().length > i) {
                            part2 = charSequence.toString().substring(i)
                        }
                        val joined = part1 + part2

                        fragment.editCardNumber.setText(
                            SecureSettings.formatMasked(
                                joined.replace("\\s+".toRegex(), "").trim(), false
                            )
                        )
                    } else {
                        fragment.editCardNumber.setText(
                            SecureSettings.formatMasked(
                                removeSpacesCharSequence,
                                false
                            )
                        )
                    }
                    // The length is that of the newly formatted text. The `!!` throws if the field
                    // has no text.
                    val length = fragment.editCardNumber.text!!.length
                    // With no insertion and no removal, the cursor goes to the end.
                    var at = length
                    if (fragment.editCardNumber.text?.contains(" ") == true) {
                        if (i3 > 0) {
                            // For an insertion the cursor lands after the new digits, plus one per
                            // three digits for the spaces. With start = 5 and i3 = 1, end = 6 and
                            // at = 6 + 2 = 8, capped at length.
                            val end = start + i3
                            at = end + end / 3
                            if (at > length) {
                                at = length
                            }
                        } else if (i2 > 0) {
                            at = i
                            if (removeSpacesCharSequence.length == 12) {
                                // With exactly 12 digits, at becomes 2·at − at%3. For example, i =
                                // 7 gives 14 − 1 = 13, which is then clamped.
                                at = at + at - at % 3
                            } else if (i % 4 == 0) {
                                // Offsets that are a multiple of 4 step back one place.
                                --at
                            } else if (start % 3 == 0 && i2 == 1) {
                                --at
                            }
                            // Clamping keeps setSelection within [0, length], since an offset
                            // outside the text makes it throw.
                            if (at > length) at = length
                            if (at < 0) at = 0
                        }
                        fragment.editCardNumber.setSelection(at)
                    } else {
                        if (i3 > 0) {
                            // The formatted text has no spaces, so the cursor is placed by digit
                            // offset alone.
                            at = start + i3
                            if (at > length) at = length
                        } else if (i2 > 0) {
                            at = i
                            if (removeSpacesCharSequence.length <= 12) {
                                // Up to 12 digits, the same formula applies: i = 4 gives 8 − 1 =
                                // 7.
                                at = at + at - at % 3
                            }
                            if (at > length) at = length
                            if (at < 0) at = 0
                        }
                        fragment.editCardNumber.setSelection(at)
                    }
                    // Re-attaching makes the next edit go through the formatting again.
                    fragment.editCardNumber.addTextChangedListener(this)
                }
            }
        }
    }

    /**
     * For kinds 0 to 2 a flag is only ever set to false here; nothing in this method sets one to
     * true.
     */
    override fun afterTextChanged(editable: Editable?) {
        when (kind) {

            0 -> {
                val viewModel = fragment.viewModel
                if (viewModel.isLengthAllowed(editable.toString())) viewModel.isTextValid.value = false
            }

            1 -> {
                val viewModel = fragment.viewModel
                val isAllowed =
                    FeedbackFragmentViewModel.isEmailOrEmpty(editable.toString())
                if (isAllowed) viewModel.isEmailValid.value = false
            }

            2 -> {
                val viewModel = fragment.viewModel
                val isAllowed =
                    FeedbackFragmentViewModel.stripSpecialChars(editable.toString()).isNotEmpty()
                if (isAllowed) viewModel.isNameValid.value = false
            }

            else -> {
                // The 18-character limit counts the formatted text, spaces included.
                if (fragment.editCardNumber.text.toString().length <= 18
                    && (fragment.cardList.isNotEmpty())
                ) {
                    fragment.numberSelector.visibility = View.VISIBLE
                } else {
                    fragment.numberSelector.visibility = View.GONE
                }

                // clearFocusPending acts once: focus is cleared on the next text change after the
                // flag is set, and the flag is then reset.
                if (fragment.clearFocusPending) {
                    fragment.editCardNumber.clearFocus()
                    fragment.clearFocusPending = false
                }
            }
        }
    }

    private fun ignoreChangeOne(
        charSequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    private fun ignoreChangeTwo(
        charSequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    private fun ignoreChangeThree(
        charSequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    private fun ignoreChangeFour(
        charSequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    private fun ignoreChangeFive(
        charSequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    private fun ignoreChangeSix(
        charSequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }

    private fun ignoreChangeSeven(
        charSequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int
    ) {
    }
}
