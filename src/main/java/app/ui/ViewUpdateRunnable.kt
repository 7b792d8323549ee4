/*
 * Runs one delayed UI change picked by an action code. Codes 1 and 2 hide the warning panel of a
 * FastPayFragment or VirtualCardFragment2 when it is sliding down or already hidden, mark it as
 * HIDE, and in test builds may show the balance button. Every other code, 0 included, treats the
 * target as a View and shows or hides the soft keyboard for it.
 */
package app.ui

import android.view.View
import com.google.android.material.internal.ViewUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import java.util.regex.Pattern

class ViewUpdateRunnable(
    private val action: Int, // 0..2, иначе — View
    private val target: Any,
    private val visible: Boolean
) : Runnable {
    override fun run() {
        when (action) {
            1 -> {
                val frg = target as FastPayFragment
                // Exceptions are swallowed, so a failure part way through can leave the panel
                // hidden without its state or button updated.
                try {
                    val cur = frg.warningSlideState
                    if (cur == PanelState.SLIDEDOWN || cur == PanelState.HIDE) {
                        frg.warningView?.visibility = View.GONE
                        frg.warningSlideState = PanelState.HIDE

                        // The balance button appears only when both visible and App.isTestBuild
                        // are true.
                        if (visible && App.isTestBuild) {
                            frg.buttonBalance.visibility = View.VISIBLE
                        }
                    }
                } catch (_: Exception) {
                }
            }

            2 -> {
                val frg = target as VirtualCardFragment2
                try {
                    val cur = frg.bottomPanelState
                    if (cur == PanelState.SLIDEDOWN || cur == PanelState.HIDE) {
                        frg.warningContainer?.visibility = View.GONE
                        frg.bottomPanelState = PanelState.HIDE

                        if (visible && App.isTestBuild) {
                            frg.buttonBalance.visibility = View.VISIBLE
                        }
                    }
                } catch (_: Exception) {
                }
            }

            else -> {
                val view = target as View
                // The same visible flag here means show the keyboard when true and hide it when
                // false.
                ViewUtils.showKeyboard(view, visible)
            }
        }
    }
}
