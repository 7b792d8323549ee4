package app.drag

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Hands a tap on a row of the list to the list's ItemDragCallback (onItemClick with the row's position). */
class ItemDragHelper(private val callback: ItemDragCallback) {
    fun attach(list: RecyclerView) {
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener {
                    val position = list.getChildAdapterPosition(view)
                    if (position != RecyclerView.NO_POSITION) callback.onItemClick(position)
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }
}
