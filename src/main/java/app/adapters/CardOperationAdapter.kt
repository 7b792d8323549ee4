/*
 * Shows a card's operations as a list of rows. The first row also carries a header with the card
 * number and, if known, the last sync time. onCreateViewHolder inflates one row, fills a
 * CardOperationHolder with its views and wires the action button. onBindViewHolder then sets
 * header visibility, bottom spacing and the amount text for each position. Every row is bound from
 * the same items list, so each element must be a CardOperationItem.
 */
package app.adapters

import app.ui.CardActionClickListener
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.settings.DeviceUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardOperationItem
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale

/**
 * items is used as given and never copied. lastSyncedAt is kept as header and shown only on row 0.
 */
class CardOperationAdapter(
    val activity: FragmentActivity,
    val items: ArrayList<Any>,
    val cardNumber: String,
    lastSyncedAt: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Formats amounts with at most two decimals and a dot separator whatever the device locale, so
     * 1550 kopecks gives "15.5" and 2000 gives "20".
     */
    val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
    val header: String? = lastSyncedAt
    var callback: ((Any?) -> Any?)? = null

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each bound field is set in both branches, because holders are recycled and a row's previous
     * position leaves its views in any state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val operationHolder = holder as CardOperationHolder

        val headerContainer = operationHolder.headerContainer
        val headerView = operationHolder.headerView
        val cardNumberView = operationHolder.cardNumberView

        // Only the first row shows the card header
        if (position > 0) {
            headerContainer.visibility = View.GONE
            cardNumberView.visibility = View.GONE
            headerView.visibility = View.GONE
        } else {
            headerContainer.visibility = View.VISIBLE
            cardNumberView.visibility = View.VISIBLE
            cardNumberView.text = cardNumber
            if (header.isNullOrEmpty()) {
                headerView.visibility = View.GONE
            } else {
                headerView.visibility = View.VISIBLE
                headerView.text = header
            }
        }

        // Keep the last row clear of the system bars
        if (App.isEdgeToEdge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The last row gets the 10dp base padding plus the bottom system-bar inset; other rows
            // are reset to the base. If there is no current activity, the !! throws inside the try
            // and the inset falls back to 0. On older SDKs, or without edge-to-edge, the spacer
            // keeps its padding from the layout.
            if (position == items.size - 1) {
                val spacer = operationHolder.spacer
                val insetPadding = DeviceUtils.dpToPx(10) + try {
                    val decorView: View = App.currentActivity!!.window.decorView
                    ViewCompat.getRootWindowInsets(decorView)
                        ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                } catch (e: Exception) {
                    0
                }
                spacer.setPadding(0, 0, 0, insetPadding)
            }else{
                operationHolder.spacer.setPadding(0, 0, 0, DeviceUtils.dpToPx(10))
            }
        }

        operationHolder.descriptionView.text = (items[position] as CardOperationItem).description
        // min is in kopecks and is divided by 100 for display; for example, min 12345 gives
        // "123.45 ₽".
        val formattedAmount = amountFormat.format((items[position] as CardOperationItem).min / 100f) + " ₽"

        // When min and max differ, the amount is read as a cashback value and prefixed with that
        // label. When they are equal, only the plain amount is shown.
        operationHolder.amountView.text = if ((items[position] as CardOperationItem).min != (items[position] as CardOperationItem).max) {
            "${activity.getString(R.string.card_info_cashback)} $formattedAmount"
        } else {
            formattedAmount
        }
    }

    /**
     * The holder's fields are filled here, before any bind reads them. The action view is not
     * stored on the holder; its click is handled by CardActionClickListener, which is given this
     * adapter and the holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card_operation, parent, false)
        val operationHolder = CardOperationHolder(view)

        operationHolder.cardNumberView = view.findViewById(R.id.card_number)
        operationHolder.headerView = view.findViewById(R.id.last_synced_at)
        operationHolder.descriptionView = view.findViewById(R.id.description)
        operationHolder.amountView = view.findViewById(R.id.amount)
        val actionView: TextView = view.findViewById(R.id.action)
        operationHolder.headerContainer = view.findViewById(R.id.header)
        operationHolder.spacer = view.findViewById(R.id.spacer)

        actionView.setOnClickListener(CardActionClickListener(12, this, operationHolder))

        return operationHolder
    }
}
