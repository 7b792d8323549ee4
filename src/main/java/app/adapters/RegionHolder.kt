package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.R

/** A region row of SelectableListAdapter; a tap hands the row's region to the adapter's selectionListener. */
class RegionHolder(val adapter: SelectableListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val nameView: TextView = view.findViewById(R.id.name)
    val checkView: ImageView = view.findViewById(R.id.checkmark)
    val dividerView: View = view.findViewById(R.id.divider)
    val paddingView: View = view.findViewById(R.id.spacer)

    init {
        view.setOnClickListener { bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { adapter.selectionListener?.invoke(adapter.items[it]) } }
    }
}
