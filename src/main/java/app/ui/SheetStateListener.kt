/*
 * Restyles the fragment's root and close button as the sheet moves, and does nothing while
 * minHeight is 0 or less or root is unset. The full background and a visible close button appear
 * only when the sheet is fully expanded and root is at least minHeight tall; otherwise it shows
 * the top-only background and hides the button.
 */
package app.ui

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import ru.cyvezo.transport.R

/** Меняет фон корневой view фрагмента и видимость кнопки закрытия при сдвиге и смене состояния нижнего листа. */
internal class SheetStateListener(
    private val fragment: app.ui.BottomSheetFragment,
) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        val frag = fragment
        if (frag.minHeight > 0 && frag.root != null) {
            // Any offset below 1, meaning not fully expanded, hides the button. For example, 0.9
            // with minHeight 600 and a 700 px root still gives the top background.
            if (slideOffset < 1f) {
                frag.getRoot().setBackgroundResource(R.drawable.dialog_top_background)
                if (frag.closeButton != null) frag.getCloseButton().visibility = View.GONE
            } else if (frag.getRoot().height >= frag.minHeight) {
                frag.getRoot().setBackgroundResource(R.drawable.dialog_background)
                if (frag.closeButton != null) frag.getCloseButton().visibility = View.VISIBLE
            } else {
                frag.getRoot().setBackgroundResource(R.drawable.dialog_top_background)
                if (frag.closeButton != null) frag.getCloseButton().visibility = View.GONE
            }
        }
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        val frag = fragment
        if (frag.minHeight > 0 && frag.root != null) {
            if (BottomSheetBehavior.STATE_EXPANDED == newState
                && frag.getRoot().height >= frag.minHeight
            ) {
                frag.getRoot().setBackgroundResource(R.drawable.dialog_background)
                if (frag.closeButton != null) frag.getCloseButton().visibility = View.VISIBLE
            }
            // Other states, such as dragging or settling, leave the current look unchanged.
            if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                frag.getRoot().setBackgroundResource(R.drawable.dialog_top_background)
                if (frag.closeButton != null) frag.getCloseButton().visibility = View.GONE
            }
        }
    }
}
