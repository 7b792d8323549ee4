/*
 * Shows FeedbackCardItem rows in a RecyclerView and passes the tapped item's number to listener.
 * onCreateViewHolder inflates the row, looks up its views once and installs the click handler.
 * onBindViewHolder rewrites the text, icon, divider and footer padding on every bind, so a
 * recycled row keeps nothing from its previous item.
 */
package app.adapters

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import app.settings.SecureSettings
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.feedback.FeedbackCardItem

class FeedbackCardAdapter(val items: List<FeedbackCardItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the raw items[position].number on a tap, not the masked text shown in the row; its
     * return value is ignored.
     */
    var listener: ((Any?) -> Any)? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as FeedbackViewHolder
        val item = items[position]

        val maskedNumber = SecureSettings.formatMasked(item.number, false)

        viewHolder.number.text = maskedNumber
        viewHolder.title.text = item.name

        item.type

        // An empty color falls back to the account icon. Otherwise a missing '#' is added, so
        // "FF8800" is parsed as "#FF8800"; an unparsable string makes Color.parseColor throw.
        if (item.color.isEmpty()) {
            viewHolder.icon.setImageResource(R.drawable.ic_account_circle)
        } else {
            val circleColorHex = item.color
            val formattedColor = if (circleColorHex.startsWith("#")) circleColorHex else "#$circleColorHex"
            val circleColor = Color.parseColor(formattedColor)
            val circleDrawable = ShapeDrawable(OvalShape()).apply {
                paint.color = circleColor
                intrinsicHeight = 1
                intrinsicWidth = 1
            }
            viewHolder.icon.setImageDrawable(circleDrawable)
        }

        val isLastItem = position == items.size - 1
        viewHolder.divider.visibility = if (isLastItem) View.GONE else View.VISIBLE

        // Below this API level the footer padding is left as the layout sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Only the final row gets the bottom system-bar inset. Other rows are reset to zero
            // because a holder that was last may be recycled to another position. With no current
            // activity, checkNotNull throws, which is caught and gives zero padding.
            if (position == items.size - 1) {
                // Keep the last item clear of the system bars
                viewHolder.footer.setPadding(0, 0, 0, try {
                    val activity = checkNotNull(App.currentActivity)
                    ViewCompat.getRootWindowInsets(activity.window.decorView)?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                } catch (e: Exception) {
                    0
                })
            } else {
                viewHolder.footer.setPadding(0, 0, 0, 0)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_feedback_card, parent, false)
        val holder = FeedbackViewHolder(view)
        holder.title = view.findViewById(R.id.tvTitle)
        holder.number = view.findViewById(R.id.tvNumber)
        holder.icon = view.findViewById(R.id.ivIcon)
        holder.divider = view.findViewById(R.id.divider)
        holder.footer = view.findViewById(R.id.bottomSpace)
        // The position is read at click time. NO_POSITION, returned while the row is being removed
        // or is not yet laid out, is ignored.
        view.setOnClickListener { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { listener?.invoke(items[it].number) } }
        return holder
    }
}
