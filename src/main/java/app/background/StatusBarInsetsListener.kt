/*
 * Window-insets listener that builds the view's GradientBackground from top, bottom and the
 * current status-bar inset height, and pads the view's top by that height, returning the insets
 * unchanged; mode makes no difference to this.
 */
package app.background

import android.view.View
import android.view.WindowInsets
import app.settings.GradientBackground

class StatusBarInsetsListener(
    val top: Int,
    val bottom: Int,
    val mode: Int
) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsets
    ): WindowInsets {
        when (mode) {
            0 -> {
                // WindowInsets.Type and getInsets need API 30 or newer.
                insets.getInsets(WindowInsets.Type.statusBars()).let { statusBars ->
                    view.background = GradientBackground(top, bottom, statusBars.top)
                    view.setPadding(0, statusBars.top, 0, 0)
                }
                return insets
            }
            else -> {
                insets.getInsets(WindowInsets.Type.statusBars()).let { statusBars ->
                    view.background = GradientBackground(top, bottom, statusBars.top)
                    view.setPadding(0, statusBars.top, 0, 0)
                }
                return insets
            }
        }
    }
}
