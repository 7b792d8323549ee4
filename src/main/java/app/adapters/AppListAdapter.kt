/*
 * Lists AppItem entries, showing each one's vendor, model, platform version and last access time.
 * The row whose id equals selectedId is drawn differently: it shows the device_access text and a
 * visible delete icon, and binding it stores its index in selectedPosition, which leftActions then
 * reports. Swiping, dragging and moving are all switched off, and a row click rebinds every row
 * before handing the tapped AppItem to itemClickListener.
 */
package app.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.background.NoOpClickListener
import ru.cyvezo.transport.App
import app.drag.ItemDragCallback
import app.settings.DateFormatSettings
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.util.AndroidUtils
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.app.AppItem

class AppListAdapter(
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
ItemDragCallback {

    var items: MutableList<AppItem> = mutableListOf()
    /**
     * Compared with each item's getId() during binding to pick the highlighted row.
     */
    var selectedId = 0
    /**
     * Set only while the selected row is bound, so it stays 0 until that row is bound and then
     * keeps the last bound index.
     */
    var selectedPosition = 0
    override val emptyList = emptyList<Any>()
    override val maxSize = DeviceUtils.dpToPx(30)
    override val rightActions = listOf(-1)
    /**
     * A getter, so each read returns the selectedPosition of that moment, not the value at
     * construction.
     */
    override val leftActions
        get() = listOf(selectedPosition)
    var itemClickListener: ((Any?) -> Any)? = null
    override fun getItemCount(): Int = items.size

    override fun isSwipeEnabled(): Boolean {
        return false;
    }

    override fun canDrag (index: Int?) : Boolean{
        return false;
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        return false
    }

    override fun onDelete(index: Int) {
    }

    override fun onItemClick(position: Int) {
        notifyDataSetChanged()
        itemClickListener?.invoke(items[position])
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as AppItemHolder
        val item  = items[position]

        val versionType = item.getPlatform()
        // Platform 1 selects the iOS label; every other value falls back to the Android label.
        val versionName = if (versionType == 1 ) context.getString(R.string.ios_version) else context.getString(R.string.android_version) ;
        holder.titleView.text = "${item.getVendor()} ${item.getModel()}"
        holder.versionView.text = "${versionName} ${item.getVersion()}"

        // Holders are recycled, so opacity is reset on every bind.
        holder.iconView.alpha = 1f;
        if (item.getId() != selectedId) {
            val accessDate = SecureSettings.reformatDate(item.getAccess(), DateFormatSettings.sourceFormat(), DateFormatSettings.dateTimeFormat())

            // Each single space becomes three, so a date and a time separated by one space end up
            // three spaces apart.
            val newDate = accessDate.replace(" ","   ")
            holder.accessView.text = newDate;
            holder.iconView.visibility = View.INVISIBLE
        } else {
            val dateString = context.getString(R.string.device_access)
            val newDate = dateString.replace(" ","   ")
            holder.accessView.text = newDate;
            selectedPosition = position
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.setOnClickListener (NoOpClickListener(2))
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.ic_delete_device))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = AndroidUtils.inflate(parent, "parent", R.layout.item_option, parent, false)
        val holder = AppItemHolder(v)
        holder.titleView = v.findViewById(R.id.opt_title)
        holder.versionView = v.findViewById(R.id.opt_version)
        holder.accessView = v.findViewById(R.id.opt_access)
        holder.iconView = v.findViewById(R.id.delete_option)
        return holder
    }
}
