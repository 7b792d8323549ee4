package app.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row of CardOperationAdapter; the adapter finds its views. */
class CardOperationHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var headerContainer: View
    lateinit var headerView: TextView
    lateinit var cardNumberView: TextView
    lateinit var descriptionView: TextView
    lateinit var amountView: TextView
    lateinit var spacer: View
}
