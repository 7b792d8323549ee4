package anim

import android.view.animation.Animation
import android.widget.TextView
import ru.cyvezo.transport.utils.padHelper.IndicatorDots

/**
 * End of the scale-away animation of a digit just entered on the PIN pad (IndicatorDots kind 1):
 * the digit at position becomes a dot, unless the row has changed under it meanwhile.
 */
class DotAnimationListener(val dots: IndicatorDots, val position: Int, val kind: Int) : Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation?) {
        if (position < dots.childCount && dots.getChildAt(position) is TextView) {
            dots.removeViewAt(position)
            dots.addView(IndicatorDots.`access$getDot`(dots), position)
        }
    }

    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}
}
