package app.animation

import android.view.animation.Animation

/** A list row's entry animation (TripAdapter, kind 3): nothing follows its start, repeat or end. */
class AnimationEndListener(val owner: Any, val kind: Int) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}
