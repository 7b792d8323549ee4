package app.adapters

import android.view.View

/**
 * A tap on a row's "on the map" label (kind 0) or its distance (kind 1): both show the row's point
 * on the map, as a tap on its name does.
 */
class MapTagClickListener(val adapter: MapTagAdapter, val holder: ActionCallback, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val tag = adapter.tags.getOrNull(holder.bindingAdapterPosition) ?: return
        MapTagClick(holder, adapter, tag, 1).onClick(v)
    }
}
