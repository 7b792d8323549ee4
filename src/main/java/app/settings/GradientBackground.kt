package app.settings

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The background of a view that draws behind the status bar (edge to edge): the top color fills
 * the status bar's height (topHeight px) and the bottom color the rest.
 */
class GradientBackground(
    private val topColor: Int,
    private val bottomColor: Int,
    private val topHeight: Int
) : Drawable() {
    private val paint = Paint()
    private var fadeAlpha = 255

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val split = (bounds.top + topHeight).coerceAtMost(bounds.bottom)
        paint.color = topColor
        paint.alpha = Color.alpha(topColor) * fadeAlpha / 255
        canvas.drawRect(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), split.toFloat(), paint)
        paint.color = bottomColor
        paint.alpha = Color.alpha(bottomColor) * fadeAlpha / 255
        canvas.drawRect(bounds.left.toFloat(), split.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
    }

    override fun setAlpha(alpha: Int) {
        fadeAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
