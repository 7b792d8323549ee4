package app.adapters

import android.view.View
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * A tap in a row of the points list: kind 0 (the expand icon) opens or closes the point's features,
 * kind 1 (its name) hands the point to the list's screen, which shows it on the map.
 */
class MapTagClick(val holder: ActionCallback, val adapter: MapTagAdapter, val tag: MapTag, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                if (!adapter.selectedTags.remove(tag)) adapter.selectedTags.add(tag)
                adapter.notifyItemChanged(holder.bindingAdapterPosition)
            }
            else -> adapter.mapListener?.invoke(tag)
        }
    }
}
