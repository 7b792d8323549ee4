/*
 * Runs once after a layout change: it makes the compass view as tall as the location button is
 * wide, then removes itself and the given global layout listener.
 */
package app.ui

import android.view.View

class MapLayoutChangeListener(val fragment: MapFragment, val globalLayoutListener: GlobalLayoutDispatcher) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        v.removeOnLayoutChangeListener(this)
        fragment.myCompassView.layoutParams.height = fragment.myLocationButtonView.layoutParams.width
        fragment.myCompassView.requestLayout()
        fragment.root.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }
}
