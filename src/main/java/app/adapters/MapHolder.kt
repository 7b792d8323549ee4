/*
 * Holds the views of one map row for SelectableListAdapter; each field is lateinit, so it must be
 * assigned before it is read.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A map (city) row of SelectableListAdapter. */
class MapHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var nameView: TextView
    lateinit var rowView: View
    lateinit var selectedIcon: ImageView
}
