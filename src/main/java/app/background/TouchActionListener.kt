/*
 * Touch listener whose mode sets how it reacts to a finger going down. Mode 0 plays a scale-up
 * animation on a view, timed by a slide panel, and every other mode starts a drag on an item touch
 * helper reached through a favorite cards or card list adapter. It always returns false, so the
 * touch is not consumed and the view's own click and long-press handling still runs.
 */
package app.background

import app.adapters.CardListAdapter
import app.adapters.ItemViewHolder
import app.adapters.DraggableItem
import app.adapters.FavoriteCardsAdapter
import app.adapters.owner
import app.ui.SlideFragment
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

class TouchActionListener(
    private val mode: Int,
    private val sub: Any,
    private val obj: Any
) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (mode) {

            0 -> {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    // Scales from 75% to full size around the view's center; fillAfter keeps the
                    // final scale once the animation ends.
                    val scaleAnimation = ScaleAnimation(
                        0.75f, 1.0f, 0.75f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                    )
                    val panel = obj as SlideFragment
                    scaleAnimation.duration = panel.animDuration.toLong()
                    scaleAnimation.fillAfter = true
                    (sub as View).startAnimation(scaleAnimation)
                }
            }

            1 -> {
                // The masked action is compared so pointer index bits cannot hide the down event.
                if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
                    (sub as FavoriteCardsAdapter)
                        .owner
                        .itemTouchHelper
                        .startDrag(obj as DraggableItem)
                }
            }

            else -> {
                if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
                    (sub as CardListAdapter)
                        .cardStore
                        .itemTouchHelper
                        .startDrag(obj as ItemViewHolder)
                }
            }
        }
        return false
    }
}
