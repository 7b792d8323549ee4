package app.tasks

import android.os.Handler
import app.ui.FastPayFragment

/**
 * A step a page posts to its main-thread [handler] once it is created, by [kind]. 7: the fast-pay
 * page (FastPayFragment) shows the card that pays, as the card pager's adapter has it now.
 */
class HandlerTask(val kind: Int, val target: Any, val handler: Handler) : Runnable {
    override fun run() {
        val page = target as FastPayFragment
        if (!page.isAdded) return
        if (page.virtualCardAdapter.itemCount > 1) page.cardScroller.setCurrentItem(FastPayFragment.getSelectedCardIndex(), false)
        page.cardScroller.requestTransform()
    }
}
