/*
 * A global-layout listener whose kind picks the target and the action. Kind 0 sizes a
 * ContentFragment's compass. Kind 1 sets up a DotsLoader once, either as static half-size dots or
 * by starting its animation. Kind 2 works on an h_2 and any other kind on an E_2. In both of those
 * cases, when t.a() holds and the shown flag K0 is false, the target is dismissed if its view is
 * missing or not shown; otherwise show is called.
 */
package app.ui

import android.view.ViewTreeObserver
import androidx.appcompat.view.menu.E_2
import androidx.appcompat.view.menu.g_2
import androidx.appcompat.view.menu.h_2
import ru.cyvezo.transport.utils.dotsLoaderIndicator.DotsLoader

class GlobalLayoutDispatcher(
    val target: Any,
    val kind: Int
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        when (kind) {
            0 -> handleGlobalLayout(target as ContentFragment)
            1 -> {
                val t = target as DotsLoader
                // Unregisters before the setup, so a DotsLoader is initialised only once per
                // registration.
                t.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // In static mode each dot is fixed at half scale and animateDots is never reached.
                if (t.staticLayer) {
                    for (dot in t.dotsArray) {
                        dot!!.scaleX = 0.5f
                        dot.scaleY = 0.5f
                    }
                    return
                }
                DotsLoader.animateDots(t)
            }
            2 -> {
                val t = target as h_2
                // Only the first entry's K0 flag is checked, but show is called on every entry of
                // p.
                if (t.a() && t.p.size > 0) {
                    if (!(t.p[0] as g_2).a.K0) {
                        val view = t.H
                        if (view == null || !view.isShown) {
                            t.dismiss()
                            return
                        }
                        val subs = t.p
                        val iterator = subs.iterator()
                        while (iterator.hasNext()) {
                            val sub = iterator.next() as g_2
                            sub.a.show()
                        }
                    }
                }
            }
            else -> {
                val t = target as E_2
                if (t.a() && !t.p.K0) {
                    val view = t.F
                    if (view == null || !view.isShown) {
                        t.dismiss()
                        return
                    }
                    t.p.show()
                }
            }
        }
    }

    // Matches the compass height to the location button width once the compass is laid out.
    private fun handleGlobalLayout(fragment: ContentFragment) {
        try {
            val compass = fragment.compassView
            // When the compass has not been laid out yet, sizing is deferred to a layout-change
            // listener that is given this dispatcher, and the global listener stays registered.
            if (!compass.isLaidOut || compass.isLayoutRequested) {
                compass.addOnLayoutChangeListener(MapLayoutChangeListener(fragment, this))
                return
            }
            // Copies the location button's width into the compass height. For example, a width of
            // 48 px makes the compass 48 px tall.
            compass.layoutParams.height = fragment.locationButtonView.layoutParams.width
            fragment.compassView.requestLayout()
            // The listener is removed only after sizing succeeds. If an exception is swallowed
            // below, it stays registered and tries again on the next layout pass.
            fragment.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        } catch (_: Exception) {
        }
    }
}
