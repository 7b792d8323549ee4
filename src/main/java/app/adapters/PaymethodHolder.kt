/*
 * Holds one payment-method row's views for SelectableListAdapter; all eight fields are lateinit,
 * so reading one before the adapter assigns it throws.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A payment method row of SelectableListAdapter. */
class PaymethodHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var numberView: TextView
    lateinit var maskedNumberView: TextView
    lateinit var expiryView: TextView
    lateinit var cardIcon: ImageView
    lateinit var selectedIcon: ImageView
    lateinit var dividerView: View
    lateinit var emptyLabel: View
    lateinit var rowView: View
}
