/*
 * Holds the divider, icon and title views of one card row, looked up once when the holder is
 * created. The whole row is made clickable through a CardActionClickListener that gets the code
 * 26, the owner and this holder.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.CardActionClickListener
import ru.cyvezo.transport.R

class ServiceViewHolder(@JvmField val owner: FavoriteClickListener, view: View) : RecyclerView.ViewHolder(view) {

    @JvmField
    val divider: View = view.findViewById(R.id.divider)

    @JvmField
    val iconView: ImageView = view.findViewById(R.id.card_picture)

    @JvmField
    val titleView: TextView = view.findViewById(R.id.title)

    init {
        view.setOnClickListener(CardActionClickListener(26, owner, this))
    }
}
