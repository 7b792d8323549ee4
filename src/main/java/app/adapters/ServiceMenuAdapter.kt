/*
 * Backs a menu in which each entry of items is an integer type code, mapped to a label, an opacity
 * and an icon. The companion holds the codes and exposes them through getters, so callers can
 * build items. getView reuses convertView when one is given and rebinds everything on each call.
 * It reads authorization, feature and region state at that moment, so a change in that state shows
 * only once the views are rebound.
 */
package app.adapters

import app.ui.ClickDispatcher
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.background.NoOpClickListener
import app.settings.AppConfig
import app.settings.SecureSettings
import app.ui.ResultCallback
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.ResourceRegions

class ServiceMenuAdapter(val context: Context, val items: List<Int>) :
    BaseAdapter() {
    companion object {
        /**
         * Zero, like any other unknown code, binds an empty label, full opacity and
         * ic_service_other.
         */
        const val NO_ITEM = 0
        private val TRANSPORT_CARD_ITEM = 1
        private val HISTORY_ITEM = 2
        private val NEWS_ITEM = 3
        private val FAQ_ITEM = 4
        private val RESIDENT_CARD = 5

        public fun getTransportCardItemType(): Int {
            return TRANSPORT_CARD_ITEM
        }

        public fun getHistoryItemType(): Int {
            return HISTORY_ITEM
        }

        public fun getNewsItemType(): Int {
            return NEWS_ITEM
        }

        public fun getFaqItemType(): Int {
            return FAQ_ITEM
        }

        public fun getResidentCardItemType(): Int {
            return RESIDENT_CARD
        }
    }

    var listener: ResultCallback? = null

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Every position reports item 0 and id 0, so the type code is available only through items.
     */
    override fun getItem(position: Int): Any? {
        return 0
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView

        // A view is inflated only when none is passed in; binding happens on every call.
        if (convertView == null) {
            // Inflation needs parent, so a null parent with no convertView throws here.
            convertView = LayoutInflater.from(parent!!.context).inflate(R.layout.item_service_menu, parent, false)
        }

            val cardView = convertView!!.findViewById<CardView>(R.id.cardItem)
            // The position is captured at bind time, not looked up on click.
            cardView.setOnClickListener(ClickDispatcher(position, 1, this))

            val textView = convertView.findViewById<TextView>(R.id.menuTextView)
            textView.text = when (items[position]) {
                TRANSPORT_CARD_ITEM -> context.getString(R.string.transport_card_item_name)
                HISTORY_ITEM -> context.getString(R.string.history_item_name)
                NEWS_ITEM -> context.getString(R.string.news_item_name)
                FAQ_ITEM -> context.getString(R.string.faq_item_name)
                RESIDENT_CARD -> context.getString(R.string.resident_card_item_name)
                else -> ""
            }

            // Card, history and resident entries are dimmed to 0.5 unless the user is authorized
            // and features are enabled. For example, a user who is authorized but has features off
            // still gets 0.5. News and FAQ always stay at 1.
            convertView.alpha = when (items[position]) {
                TRANSPORT_CARD_ITEM -> if (SecureSettings.isAuthorized() && App.featuresEnabled) 1f else 0.5f
                HISTORY_ITEM -> if (SecureSettings.isAuthorized() && App.featuresEnabled) 1f else 0.5f
                NEWS_ITEM -> 1f
                FAQ_ITEM -> 1f
                RESIDENT_CARD -> if (SecureSettings.isAuthorized() && App.featuresEnabled) 1f else 0.5f
                else -> 1f
            }

            val imageView = convertView.findViewById<ImageView>(R.id.itemImageView)
            val resourceId = when (items[position]) {
                TRANSPORT_CARD_ITEM -> {
                    // Regions in the default set use the generic card icon. Other regions try the
                    // regional icon and fall back to the generic one when the lookup returns 0 or
                    // throws.
                    if (AppConfig.regionId in ResourceRegions.defaultRegions) {
                        SecureSettings.getDrawableId("ic_service_card")
                    } else {
                        try {
                            val id = SecureSettings.getDrawableId("ic_service_card_region")
                            if (id != 0) id else SecureSettings.getDrawableId("ic_service_card")
                        } catch (e: Exception) {
                            SecureSettings.getDrawableId("ic_service_card")
                        }
                    }
                }
                HISTORY_ITEM -> R.drawable.ic_service_history
                NEWS_ITEM -> R.drawable.ic_service_news
                FAQ_ITEM -> R.drawable.ic_service_faq
                // A zero id or any exception falls back to ic_service_other.
                RESIDENT_CARD -> try {
                    SecureSettings.getDrawableId("ic_service_resident_card", null, true)
                        .takeIf { it != 0 } ?: R.drawable.ic_service_other
                } catch (e: Exception) {
                    R.drawable.ic_service_other
                }
                else -> R.drawable.ic_service_other
            }
            imageView.setImageResource(resourceId)

            // This root-view listener is set again on every bind and is separate from the card's
            // own listener.
            convertView.setOnClickListener(NoOpClickListener(3))

        return convertView
    }
}
