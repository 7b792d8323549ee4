package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row of FeedbackCardAdapter (item_feedback_card); the adapter sets the views after inflating. */
class FeedbackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var number: TextView
    lateinit var title: TextView
    lateinit var icon: ImageView
    lateinit var divider: View
    lateinit var footer: View
}
