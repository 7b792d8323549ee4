/*
 * Shows multi-line text in a view and shrinks its size until the widest line fits the view's inner
 * width. A fit-mode task sets the text and posts a calculate-mode task, which picks the widest
 * line and binary-searches a size from 4 to 16 sp. Until layout gives the view a positive width,
 * it reposts a fit-mode task after 50 ms.
 */
package app.settings

import android.graphics.Paint
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import ru.cyvezo.transport.App

class AutoFitTextTask(
    val textView: AppCompatTextView,
    val artText: String,
    val mode: Int = MODE_FIT_TEXT,
) : Runnable {

    override fun run() {
        when (mode) {
            MODE_CALCULATE_SIZE -> {
                val availableWidth =
                    textView.width - textView.paddingStart - textView.paddingEnd
                if (availableWidth > 0) {
                    val paint = Paint()
                    paint.typeface = textView.typeface
                    paint.isAntiAlias = true
                    val maxTextWidth = 16
                    var longestLine = ""
                    var longestWidth = 0f
                    // All lines are measured at one paint size, so only their relative widths
                    // matter, and the widest line alone decides the final size.
                    for (line in artText.lines()) {
                        paint.textSize = maxTextWidth.toFloat()
                        val currentWidth = paint.measureText(line)
                        if (currentWidth > longestWidth) {
                            longestLine = line
                            longestWidth = currentWidth
                        }
                    }
                    if (longestWidth > 0) {
                        // Binary search for the largest size at which the longest line still fits
                        var left = 4f
                        var right = maxTextWidth.toFloat()
                        // The 12 sp interval halves to 6, 3, 1.5, 0.75, 0.375 and then 0.1875, so
                        // six passes run. left only ever holds a size that fit, or the 4 sp floor.
                        do {
                            val candidateSize = (right + left) / 2
                            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, candidateSize, App.appContext.resources.displayMetrics)
                            val candidateWidth = paint.measureText(longestLine)
                            if (candidateWidth > availableWidth) {
                                right = candidateSize
                            } else {
                                left = candidateSize
                            }
                        } while (right - left > 0.2f)
                        // The TextView setter reads this value as sp, the same unit the search
                        // used.
                        textView.textSize = left
                        return
                    }
                    return
                } else {
                    // Retries through fit mode, which sets the text again before the next
                    // measurement.
                    textView.postDelayed(AutoFitTextTask(textView, artText, MODE_FIT_TEXT), 50)
                }
            }
            else -> {
                if (artText.isBlank()) {
                    textView.text = ""
                } else {
                    textView.text = artText
                    textView.post(
                        AutoFitTextTask(textView, artText, MODE_CALCULATE_SIZE),
                    )
                }
            }
        }
    }

    companion object {
        private const val MODE_CALCULATE_SIZE = 0
        private const val MODE_FIT_TEXT = 1
    }
}
