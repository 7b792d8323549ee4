package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row of ChoiceListAdapter: the choice, its check mark and the row's container. */
class ValueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var label: TextView
    lateinit var checkIcon: ImageView
    lateinit var container: View
}
