package app.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemActionListener(
    val adapter: VirtualCardAdapter,
    val holder: ItemViewHolder,
    val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.absoluteAdapterPosition == RecyclerView.NO_POSITION) return
        // Index 0 always calls onAddClick. Index 1 calls it only while useSavedSelection is off.
        // Index 2 (the remove icon) calls onRemoveClick where the virtual-card panel set it;
        // it and any other index call onCardSelected, also only while it is off.
        when (index) {
            1 -> {
                if(!adapter.useSavedSelection){
                    // The position is read at click time, so it follows the row the holder shows
                    // now.
                    adapter.onAddClick?.invoke(adapter.itemList[holder.absoluteAdapterPosition])
                }
            }
            2 -> {
                if (adapter.onRemoveClick != null) adapter.onRemoveClick?.invoke(adapter.itemList[holder.absoluteAdapterPosition])
                else if(!adapter.useSavedSelection){
                    adapter.onCardSelected?.invoke(adapter.itemList[holder.absoluteAdapterPosition])
                }

            }
            0 -> {
                adapter.onAddClick?.invoke(adapter.itemList[holder.absoluteAdapterPosition])
            }
            else -> {
                if(!adapter.useSavedSelection){
                    adapter.onCardSelected?.invoke(adapter.itemList[holder.absoluteAdapterPosition])
                }

            }
        }
    }
}
