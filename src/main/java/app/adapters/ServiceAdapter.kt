/*
 * Fills a list of service rows from a fixed list, dimming rows without a URL and choosing each
 * icon by index into a string array of drawable names.
 */
package app.adapters

import app.ui.CardActionClickListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ru.cyvezo.transport.App
import app.settings.SecureSettings
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.service.ServiceItem

/**
 * Each row's alpha, title, icon and click listener are set on every call, also on a recycled view.
 * getItemId reports 0 for every row.
 */
class ServiceAdapter(@JvmField val services: List<ServiceItem>) : BaseAdapter() {

    @JvmField
    var callback: ((Any?) -> Any)? = null

    override fun getCount(): Int {
        return services.size
    }

    override fun getItem(position: Int): Any {
        return services[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val service = services[position]
        if (view == null) {
            // A recycled convertView is reused as is; only a new row is inflated, and then parent
            // must be non-null.
            view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_service, parent, false)
        }

        // Services with a null or empty URL are drawn at half opacity.
        if (service.url.isNullOrEmpty()) {
            view.alpha = 0.5f
        } else {
            view.alpha = 1f
        }

        view.findViewById<TextView>(R.id.service_title).text = service.name

        try {
            // service.icon indexes the service_icons array, and SecureSettings.getDrawableId turns
            // that entry into a drawable id. A result of 0, an index out of range or any other
            // exception falls back to logo_void.
            val images = App.appContext.resources.getStringArray(R.array.service_icons)
            val imagePath = images[service.icon]
            val resource = SecureSettings.getDrawableId(imagePath)

            if (resource == 0) {
                view.findViewById<ImageView>(R.id.service_icon).setImageResource(R.drawable.logo_void)
            } else {
                view.findViewById<ImageView>(R.id.service_icon).setImageResource(resource)
            }
        } catch (e: Exception) {
            view.findViewById<ImageView>(R.id.service_icon).setImageResource(R.drawable.logo_void)
        }

        // The listener gets the fixed code 23, this adapter and the row's service.
        view.setOnClickListener(CardActionClickListener(23, this, service))
        return view!!
    }
}
