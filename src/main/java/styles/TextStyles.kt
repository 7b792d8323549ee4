package styles

import android.widget.TextView
import app.util.AndroidUtils

/** Text styling of the toolbar titles. */
object TextStyles {
    /** Sets the text color from a color resource (AndroidUtils.setTextColorRes). */
    @JvmStatic
    fun setTextColor(textView: TextView, colorRes: Int) {
        AndroidUtils.setTextColorRes(textView, colorRes)
    }
}
