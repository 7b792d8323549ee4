package app.adapters

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** Touches on a card's picture parts: left to the card views around them, so a tap reaches the card. */
class CardTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
}
