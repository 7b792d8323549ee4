package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.R

/**
 * A tap anywhere on the row hands the owner's item at this row to the owner's callback.
 */
class ServiceViewHolder(@JvmField val owner: FavoriteClickListener, view: View) : RecyclerView.ViewHolder(view) {

    @JvmField
    val divider: View = view.findViewById(R.id.divider)

    @JvmField
    val iconView: ImageView = view.findViewById(R.id.card_picture)

    @JvmField
    val titleView: TextView = view.findViewById(R.id.title)

    init {
        view.setOnClickListener { owner.callback?.invoke(owner.items[absoluteAdapterPosition]) }
    }
}
