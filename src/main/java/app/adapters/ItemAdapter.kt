/*
 * Shows a list of BleDeviceInfoLight entries in a RecyclerView, followed by one extra trailing row
 * that uses a header layout. getItemCount reserves the extra slot and getItemViewType gives it
 * type 0. onCreateViewHolder inflates the matching layout and attaches its click listener once per
 * holder, and onBindViewHolder fills only the regular rows. The list is typed List<Any?>, but each
 * regular row casts its element to BleDeviceInfoLight.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.session.BleDeviceInfoLight
import app.settings.DeviceUtils.dpToPx
import app.settings.DeviceUtils.formatCardNumber
import app.ui.BleTicketCallback
import app.ui.CardActionClickListener
import app.ui.ViewClickListener
import ru.cyvezo.transport.R

class ItemAdapter (val context: Context, val list: List<Any?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onItemClick: BleTicketCallback? = null
    var onHeaderClick: BleTicketCallback? = null

    // View type of the regular rows; the extra last row uses 0.
    val itemType: Int = 1


    /**
     * One more than the list, so an empty list still yields a single row, the trailing one.
     */
    override fun getItemCount(): Int {
        return list.size + 1
    }

    /**
     * With three items, positions 0 to 2 get itemType, and position 3, which equals list.size,
     * gets 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == list.size) 0 else itemType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.gui_setting_navbar_header, parent, false)
            val holder= RowViewHolder(view)
            // Listeners are attached here, once per created holder, rather than on every bind.
            view.findViewById<View>(R.id.HeaderContainer).setOnClickListener (ViewClickListener(this, 28))

            holder

        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.gui_device_management_item, parent, false)
            val holder = RowViewHolder(view)
            holder.numberlabel = view.findViewById(R.id.btnIssuer)
            holder.brandlabel = view.findViewById(R.id.cardNumber)
            holder.container = view.findViewById(R.id.FullContainer)
            holder.deviceIcon = view.findViewById(R.id.btnIcon)

            // The listener is given the holder itself, not a position, because no item is bound to
            // the holder yet at this point.
            holder.container.setOnClickListener (CardActionClickListener(10, this, holder))
            holder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        // The type-0 row has nothing to bind; its content comes from its layout alone.
        if (holder.itemViewType == itemType) {


            // Both branches set the margins because recycled holders keep their old layout params.
            // Without the else, a holder reused from position 0 would carry its 15dp top gap to
            // another row.
            if(position == 0){
                val container = (holder as RowViewHolder).container
                val params = container.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    dpToPx(0),
                    dpToPx(15),
                    dpToPx(0),
                    0
                )
                container.layoutParams = params
            }else{
                val container = (holder as RowViewHolder).container
                val params = container.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(
                    dpToPx(0),
                    0,
                    dpToPx(0),
                    0
                )
                container.layoutParams = params
            }

            // Rows of itemType only occupy positions below list.size, so this index always falls
            // inside the list.
            val item = list[position] as BleDeviceInfoLight

            (holder as RowViewHolder).brandlabel.text =
                context.getString(R.string.app_loyalty_route_title) + " " + "${item.routeNumber}"

            holder.numberlabel.text = formatCardNumber(item.vehicleNumber)

            // Only an exact match picks a specific icon, so a combined value such as 0x03 falls to
            // the default; 0x02 and 0x20 share one drawable.
            holder.deviceIcon.setImageResource(
                when (item.vehicleType) {
                    0x01 -> R.drawable.system_model_3dcobra_24dp_e3e3e3
                    0x02 -> R.drawable.system_multimedia_24dp_e3e3e3_fill0_wght400_grad0_opsz24
                    0x04 -> R.drawable.system_subtitles_24dp_e3e3e3
                    0x08 -> R.drawable.system_front_loader_24dp_e3e3e3
                    0x20 -> R.drawable.system_multimedia_24dp_e3e3e3_fill0_wght400_grad0_opsz24
                    0x40 -> R.drawable.system_recharge_station_24dp_e3e3e3_fill0_wght400_grad0_opsz24
                    0x80 -> R.drawable.system_local_shipping_24dp_e3e3e3_fill0_wght400_grad0_opsz24
                    else -> R.drawable.system_travel_explore_24dp_e3e3e3
                }
            )
        }
    }
}
