package app.adapters

import android.view.View

/** The "new" tile of VirtualCardAdapter: the screen starts the issue of a card. */
class ActionCardClickListener(val adapter: VirtualCardAdapter) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.onAddClick?.invoke("new")
    }
}
