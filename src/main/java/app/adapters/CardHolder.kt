/*
 * Holds one card row's views for a RecyclerView: the outer card, a text label, an arrow and an
 * icon. Each is found by id once, when the holder is built, so binding code can set them directly.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.R

class CardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val cardView: CardView = itemView.findViewById(R.id.card_view)

    init {
        val innerCardView: CardView = itemView.findViewById(R.id.card_view_inner)
    }

    val textView: TextView = itemView.findViewById(R.id.card_enroll_onboarding)
    val imageView: ImageView = itemView.findViewById(R.id.arrow)
    val iconView: ImageView = itemView.findViewById(R.id.card_icon)
}
