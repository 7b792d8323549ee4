/*
 * Shows month names in a list, bolds the row at index selectedMonth, and passes a tapped row's
 * index to onItemClick when that is set.
 */
package app.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The month picker's rows (MonthPickerFragment): the months, the selected one in bold; a tap hands its index on. */
class MonthAdapter(val selectedMonth: Int, val context: Context?, val months: List<String>) :
    RecyclerView.Adapter<MonthAdapter.MonthHolder>() {
    var onItemClick: ((Int) -> Unit)? = null

    class MonthHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(android.R.id.text1)
    }

    override fun getItemCount() = months.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
        val holder = MonthHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false))
        // The position is read at tap time, so it follows later moves; it can be
        // RecyclerView.NO_POSITION if the row is gone.
        holder.itemView.setOnClickListener { onItemClick?.invoke(holder.bindingAdapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: MonthHolder, position: Int) {
        holder.label.text = months[position]
        // Both styles are set on every bind so a recycled row never stays bold; selectedMonth 2
        // bolds only the third month.
        holder.label.setTypeface(null, if (position == selectedMonth) Typeface.BOLD else Typeface.NORMAL)
    }
}
