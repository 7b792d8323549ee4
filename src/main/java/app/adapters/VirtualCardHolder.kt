/*
 * Sets up one virtual-card row when the holder is created, reading the adapter's viewMode, expDate
 * and expStatus at that moment. In view mode 2 the card block shows an expiry or limit message
 * with the reformatted date, or is hidden. In other modes it shows a fixed transport-card prompt,
 * and mode 1 hides the block.
 */
package app.adapters

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import app.ui.InfoWebViewClient
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus

class VirtualCardHolder(adapter: ConnectTimeout, view: View) : RecyclerView.ViewHolder(view) {

    @JvmField
    val cardView: CardView = view.findViewById(R.id.member_pass_is_valid)

    @JvmField
    val dateView: TextView = view.findViewById(R.id.date)

    @JvmField
    val detailsButton: TextView = view.findViewById(R.id.view_pass_button)

    @JvmField
    val moreButton: TextView = view.findViewById(R.id.member_pass_more)

    @JvmField
    val numberView: TextView = view.findViewById(R.id.card_number)

    @JvmField
    val statusView: TextView = view.findViewById(R.id.limit_title)

    init {
        val infoView = view.findViewById<TextView>(R.id.infoView)
        // Both buttons use the same listener type; the last argument tells them apart, 0 for
        // details and 1 for more.
        detailsButton.setOnClickListener(InfoWebViewClient(adapter, this, 0))
        moreButton.setOnClickListener(InfoWebViewClient(adapter, this, 1))

        val viewMode = adapter.viewMode
        val context = adapter.context

        // Only EXPIRED and LIMITED show the block, each with expDate reformatted from the source
        // format to the display format and put into its message. If anything in that step throws,
        // the block is hidden rather than shown half filled. Any other status also hides it.
        if (viewMode == 2) {
            val virtualCardExpDateStatus = VirtualCardExpDateStatus.EXPIRED
            val expDate = adapter.expDate
            val expStatus = adapter.expStatus

            if (expStatus == virtualCardExpDateStatus) {
                try {
                    val expDateFormat = DateFormatSettings.displayFormat()
                    val updatedExpDate = SecureSettings.reformatDate(expDate, DateFormatSettings.sourceFormat(), expDateFormat)

                    infoView.text = String.format(context.resources.getString(R.string.virtual_card_expired), updatedExpDate)
                    cardView.visibility = View.VISIBLE
                } catch (e: Exception) {
                    cardView.visibility = View.GONE
                }
            } else if (expStatus == VirtualCardExpDateStatus.LIMITED) {
                try {
                    val expDateFormat = DateFormatSettings.displayFormat()
                    val updatedExpDate = SecureSettings.reformatDate(expDate, DateFormatSettings.sourceFormat(), expDateFormat)

                    infoView.text = String.format(context.resources.getString(R.string.virtual_card_limited), updatedExpDate)
                    cardView.visibility = View.VISIBLE
                } catch (e: Exception) {
                    cardView.visibility = View.GONE
                }
            } else {
                cardView.visibility = View.GONE
            }
        } else {
            // The prompt text is set in every mode other than 2. The block is hidden for mode 1
            // and visible for any other mode.
            infoView.text = context.resources.getString(R.string.view_transport_card)

            val visibility = if (adapter.viewMode == 1) View.GONE else View.VISIBLE
            cardView.visibility = visibility
        }
    }
}
