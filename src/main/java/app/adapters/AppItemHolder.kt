package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row of AppListAdapter: the device's name, system version, last access and the delete icon. */
class AppItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var titleView: TextView
    lateinit var versionView: TextView
    lateinit var accessView: TextView
    lateinit var iconView: ImageView
}
