package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row of the map's points list (MapTagAdapter): the views it binds. */
class ActionCallback(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var titleView: TextView
    lateinit var iconView: ImageView
    lateinit var statusView: TextView
    lateinit var addressView: TextView
    lateinit var descriptionView: TextView
    lateinit var distanceView: TextView
    lateinit var featuresLayout: LinearLayout
}
