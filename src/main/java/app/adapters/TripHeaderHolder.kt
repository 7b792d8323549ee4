/*
 * Sets up the trip list's header row once per holder: picks the title text by AppConfig.regionId
 * and sets a CardActionClickListener on the close button with the code 25, this holder and the
 * adapter. TripAdapter sets headerView's visibility on each bind.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.settings.AppConfig
import app.ui.CardActionClickListener
import ru.cyvezo.transport.R

class TripHeaderHolder(tripAdapter: TripAdapter, view: View) : RecyclerView.ViewHolder(view) {

    @JvmField
    val headerView: View = view.findViewById(R.id.bills_header)

    init {
        val closeButtonImageView = view.findViewById<ImageView>(R.id.bills_close_button)
        val titleTextView = view.findViewById<TextView>(R.id.bills_title)

        // Region ids 99 and 52 get the region title, and every other id gets the default one.
        titleTextView.text = if (AppConfig.regionId == 99 || AppConfig.regionId == 52) {
            tripAdapter.context.getString(R.string.trips_header_title_region)
        } else {
            tripAdapter.context.getString(R.string.trips_header_title)
        }

        closeButtonImageView.setOnClickListener(CardActionClickListener(25, this, tripAdapter))
    }
}
