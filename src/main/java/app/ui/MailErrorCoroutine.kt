/*
 * Shows or clears the not-an-email error on mailInputLayout, and enables the error slot only while
 * it is shown.
 */
package app.ui

import ru.cyvezo.transport.R

internal fun MailInputFragment.showMailError(show: Boolean) {
    val textInputLayout = this.mailInputLayout
    textInputLayout.error = if (show) getString(R.string.errorNotMail) else null
    val textInputLayout2 = this.mailInputLayout
    textInputLayout2.isErrorEnabled = show
}
