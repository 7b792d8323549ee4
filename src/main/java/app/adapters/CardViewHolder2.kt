/*
 * Holds the views of one card row, wires its two click targets once at construction, and formats a
 * sale date on request. The card view and the action card each get a listener built from the
 * wrapper passed in, with different int codes, so one wrapper receives both kinds of click.
 * bindDate writes only into the date text.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import app.ui.CardActionClickListener
import app.ui.ViewClickListener
import ru.cyvezo.transport.R

class CardViewHolder2(
    @JvmField val context: ActionHolderWrapper,
    view: View
) : RecyclerView.ViewHolder(view) {

    @JvmField val titleText: TextView = view.findViewById(R.id.title)
    @JvmField val subtitleText: TextView = view.findViewById(R.id.subtitle)
    @JvmField val cardView: CardView = view.findViewById(R.id.card)
    /**
     * Uses the same R.id.card lookup as cardView, so both fields refer to one view.
     */
    @JvmField val cardContainer: CardView = view.findViewById(R.id.card)
    @JvmField val actionCard: CardView = view.findViewById(R.id.actionCard)
    @JvmField val divider: View = view.findViewById(R.id.card_divider)
    @JvmField val iconView: ImageView = view.findViewById(R.id.card_icon)
    @JvmField val dateText: TextView = view.findViewById(R.id.date)
    @JvmField val separator: View = view.findViewById(R.id.sep)
    @JvmField val warningIcon: ImageView = view.findViewById(R.id.warningIcon)

    init {
        cardView.setOnClickListener(CardActionClickListener(27, context, this))
        actionCard.setOnClickListener(ViewClickListener(context, 29))
    }

    fun getCardView(): CardView = cardView
    fun getIconView(): ImageView = iconView
    fun getArrowView(): ImageView = warningIcon

    fun bindDate(date: String?) {
        val view = dateText
        try {
            // Null, empty, "0" and the two fourteen-digit placeholder values clear the text. Any
            // other value is converted from the source format to the date-time format and shown
            // after the sale_date label, and a conversion failure leaves a single space.
            if (date == null || date.length == 0 || date.equals("0") || date.equals("19700101000000") || date.equals("00000000000000")) {
                view.text = ""
            } else {
                val formatted = SecureSettings.reformatDate(
                    date,
                    DateFormatSettings.sourceFormat(),
                    DateFormatSettings.dateTimeFormat()
                )
                view.text = "${context.context.getString(R.string.sale_date)} $formatted"
            }
        } catch (_: Exception) {
            view.text = " "
        }
    }
}
