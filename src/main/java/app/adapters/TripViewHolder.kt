/*
 * Holds the views that TripAdapter.onBindViewHolder fills for one trip row, all looked up once
 * when the holder is created. Clicks are caught by the touch FrameLayout rather than the whole
 * item view, through a CardActionClickListener that gets the code 24, the adapter and this holder.
 */
package app.adapters

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.CardActionClickListener
import ru.cyvezo.transport.R

class TripViewHolder(tripAdapter: TripAdapter, view: View) : RecyclerView.ViewHolder(view) {

    @JvmField
    val amountView: TextView = view.findViewById(R.id.bill_sum)

    @JvmField
    val footer: View = view.findViewById(R.id.trip_footer)

    @JvmField
    val icon: ImageView = view.findViewById(R.id.trip_icon)

    @JvmField
    val routeView: TextView = view.findViewById(R.id.route)

    @JvmField
    val timeView: TextView = view.findViewById(R.id.time)

    init {
        val touch = view.findViewById<FrameLayout>(R.id.touch)
        touch.setOnClickListener(CardActionClickListener(24, tripAdapter, this))
    }
}
