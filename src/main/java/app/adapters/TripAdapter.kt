/*
 * Lists trips in a RecyclerView below one header row: position 0 is the header, and each later
 * position p shows trips[p - 1]. Binding a trip fills its time, route, formatted amount and
 * transport icon. Each row slides in once, the first time it appears, with a staggered delay, and
 * on edge-to-edge screens from SDK 35 the last row is padded above the system bars. The header's
 * visibility follows App.showBillsHeader on every bind.
 */
package app.adapters

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import app.animation.AnimationEndListener
import app.callbacks.DismissCallback
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.trip.TripItem
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class TripAdapter(
    @JvmField val context: Context,
    @JvmField val trips: List<TripItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @JvmField var listener: DismissCallback? = null
    /**
     * Highest position animated so far; only positions above it animate, so scrolling back up
     * replays nothing.
     */
    @JvmField var lastAnimatedPosition = -1

    // The trips and their listener under the names the row clicks read.
    val callback get() = listener
    val items get() = trips
    @JvmField val itemViewType = 1
    /**
     * Subtracted from a row's adapter position to get its stagger index, so the row at this
     * position starts with no delay.
     */
    @JvmField var animStartPosition = 0

    /**
     * US symbols keep the decimal separator a dot whatever the device locale; "#.##" shows at most
     * two decimals and drops trailing zeros.
     */
    @JvmField val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun getItemCount(): Int {
        // One extra item for the header at position 0.
        return trips.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            itemViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 0) {
            val headerHolder = holder as TripHeaderHolder
            headerHolder.headerView.visibility = if (App.showBillsHeader) View.VISIBLE else View.GONE
            return
        }

        // Shifted by one to skip the header.
        val tripItem = trips[position - 1]
        val viewHolder = holder as TripViewHolder

        // A time that cannot be reformatted is shown as an empty string.
        val dateTimeStr = try {
            val time = tripItem.time
            val fromFormat = DateFormatSettings.sourceFormat()
            val toFormat = DateFormatSettings.dateTimeFormat()
            SecureSettings.reformatDate(time, fromFormat, toFormat)
        } catch (e: Exception) {
            ""
        }

        viewHolder.timeView.text = dateTimeStr
        viewHolder.routeView.text =
            context.getString(R.string.transaction_route, tripItem.route)

        // For unit 0 the amount is in hundredths: 4550 / 100 = 45.5, shown as "45.5 ₽". Unit 2
        // always shows zero, and any other unit shows the activated-pass text.
        val amountText = when (tripItem.unit) {
            0 -> "${amountFormat.format(tripItem.amount / 100.0f)} ₽"
            2 -> "0 ₽"
            else -> context.getString(R.string.trips_activated_pass)
        }

        viewHolder.amountView.text = amountText

        // Any transport code not listed here gets the trolleybus icon.
        val iconRes = when (tripItem.transport) {
            1 -> R.drawable.ic_sm_bus_24
            2, 6 -> R.drawable.ic_sm_subway_24
            3 -> R.drawable.ic_sm_tram_24
            4 -> R.drawable.ic_sm_shuttle_24
            7 -> R.drawable.ic_sm_mcc_24
            8 -> R.drawable.ic_sm_train_24
            else -> R.drawable.ic_sm_trolleybus_24
        }

        viewHolder.icon.setImageResource(iconRes)

        if (position > lastAnimatedPosition) {
            val animationRes = R.anim.item_present_bottom
            val context = App.appContext
            val anim = AnimationUtils.loadAnimation(context, animationRes)

            val index = viewHolder.getAbsoluteAdapterPosition() - animStartPosition
            // Example: with animStartPosition 2, the row at adapter position 5 has index 3 and
            // starts after 3 * 100 / 4 = 75 ms. Integer division gives index 1 a 25 ms delay.
            anim.setStartOffset(Math.abs(index * 100 / 4).toLong())
            anim.setAnimationListener(AnimationEndListener(this, 3))

            holder.itemView.startAnimation(anim)
            lastAnimatedPosition = position
        }

        if (App.isEdgeToEdge) {
            val buildSdk = Build.VERSION.SDK_INT
            if (buildSdk >= 35) {
                // Only the last trip gets bottom padding for the system bars
                if (trips.size == position) {
                    // Any failure while reading the insets, including a null current activity,
                    // gives 0 padding.
                    val navBarBottom = try {
                        val insets = ViewCompat.getRootWindowInsets(App.currentActivity!!.window.decorView)
                            ?.getInsets(WindowInsetsCompat.Type.systemBars())
                        insets?.bottom ?: 0
                    } catch (e: Exception) {
                        0
                    }
                    viewHolder.footer.setPadding(0, 0, 0, navBarBottom)
                } else {
                    // Reset so that a recycled holder last used for the final row loses its extra
                    // padding.
                    viewHolder.footer.setPadding(0, 0, 0, 0)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        // View type 0 is the header, and every other type uses the trip layout.
        return if (viewType == 0) {
            val view = layoutInflater.inflate(R.layout.item_bill_header, parent, false)
            TripHeaderHolder(this, view)
        } else {
            val view = layoutInflater.inflate(R.layout.item_bill, parent, false)
            TripViewHolder(this, view)
        }
    }
}
