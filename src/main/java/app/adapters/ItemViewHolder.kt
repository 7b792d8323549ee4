/*
 * Holds the views of one VirtualCardAdapter row and formats its date fields. Construction looks up
 * every view once and attaches ActionCardClickListener to the action card and ItemActionListener,
 * with indexes 0 to 3, to four icons. It also turns off clicks and focus on the bottom card and
 * favourite icon. bindDate and bindTime blank their label for an empty value or one of three fixed
 * strings. Otherwise they prefix a label, convert the value between the source and display
 * formats, and reveal a view once the parsed time has passed.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.settings.DateFormatSettings.displayFormat
import app.settings.SecureSettings.parseDateToMillis
import app.settings.SecureSettings.reformatDate
import app.settings.DateFormatSettings.sourceFormat
import ru.cyvezo.transport.R

/**
 * The adapter reference supplies the context for strings and is handed to every click listener.
 */
class ItemViewHolder(val adapter: VirtualCardAdapter, view: View) : RecyclerView.ViewHolder(view){
    val titleView: TextView = itemView.findViewById(R.id.txtNama)
    val subtitleView: TextView = itemView.findViewById(R.id.txtNoKartu)
    val dateView: TextView = itemView.findViewById(R.id.txtDate)
    val iconView: ImageView = itemView.findViewById(R.id.imgLogo)
    val leftCard: CardView = itemView.findViewById(R.id.BalanceLeftCard)
    val rightCard: CardView = itemView.findViewById(R.id.btnTopUp)
    val actionCard: CardView = itemView.findViewById(R.id.cardClick)

    val pinIcon: ImageView = itemView.findViewById(R.id.txtPin)
    val spacerView: View = itemView.findViewById(R.id.txtTagihan)
    val progressView: View = itemView.findViewById(R.id.progressBar)
    val statusIcon: ImageView = itemView.findViewById(R.id.imgStatusIcon)
    val topCard: CardView = itemView.findViewById(R.id.paymentCardTop)
    val bottomCard: CardView = itemView.findViewById(R.id.paymentCardBottom)
    val priceLabel: TextView = itemView.findViewById(R.id.txtInquiryBalance)
    val ratingLabel: TextView = itemView.findViewById(R.id.txtInquiryMinBalance)
    val dateLabel: TextView = itemView.findViewById(R.id.txtInquirytime)
    val countLabel: TextView = itemView.findViewById(R.id.tvBalanceReminder)
    val statusLabel: TextView = itemView.findViewById(R.id.tvVisitCount)
    val timeLabel: TextView = itemView.findViewById(R.id.tvSummary)
    val deleteIcon: ImageView = itemView.findViewById(R.id.btnRemove)
    val shareIcon: ImageView = itemView.findViewById(R.id.currentBalanceReminder)
    val moreIcon: ImageView = itemView.findViewById(R.id.minBalanceReminder)
    val headerPanel: View = itemView.findViewById(R.id.expandableLayout)
    val resultPanel: View = itemView.findViewById(R.id.innerContainer)
    val favoriteIcon: ImageView = itemView.findViewById(R.id.cbxFavorite)
    val extraIcon: ImageView = itemView.findViewById(R.id.overflowOption)

    // The personalised layout (bottomCard) under the names the adapter binds it by.
    val persoCard get() = bottomCard
    val persoTitleView get() = subtitleView
    val persoHeaderPanel get() = spacerView
    val persoPinIcon get() = shareIcon
    val persoInfoIcon get() = moreIcon

    init {
        actionCard.setOnClickListener(ActionCardClickListener(adapter))
        // ItemActionListener switches on these indexes, so swapping them changes which adapter
        // callback each icon fires.
        pinIcon.setOnClickListener(ItemActionListener(adapter, holder = this@ItemViewHolder, 0))
        shareIcon.setOnClickListener(ItemActionListener(adapter, holder = this@ItemViewHolder, 1))
        deleteIcon.setOnClickListener(ItemActionListener(adapter, holder = this@ItemViewHolder, 2))
        moreIcon.setOnClickListener(ItemActionListener(adapter, holder = this@ItemViewHolder, 3))
        bottomCard.isClickable = false
        bottomCard.isFocusable = false
        favoriteIcon.isClickable = false
        favoriteIcon.isFocusable = false
    }

    /**
     * GONE also frees the bar's layout space, unlike INVISIBLE.
     */
    fun setProgressVisible(visible: Boolean) {
        progressView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun bindDate(date: String?) {
        try {
            // These fixed strings count as no date, the same as null or empty, and leave the field
            // blank.
            if (date.isNullOrEmpty() || date == "0" || date == "19700101000000" || date == "00000000000000") {
                dateView.text = ""
            } else {
                dateView.text = adapter.context.getString(R.string.app_loyalty_label_date) + " " +
                        reformatDate(date, sourceFormat(), displayFormat())

                // This path only ever shows progressView, for example when the parsed date is
                // already behind the current clock; hiding it again is left to
                // setProgressVisible(false).
                val expMillis = parseDateToMillis(date)
                if (System.currentTimeMillis() >= expMillis) {
                    setProgressVisible(true)
                }
            }
        } catch (e: Exception) {
            // A value that fails to reformat or parse leaves a single space instead of the empty
            // text used for missing dates.
            dateView.text = " "
        }
    }

    /**
     * alreadyFormatted tells whether time is already in the display format. Either way the label
     * gets the same prefix, and resultPanel is revealed once the time has passed; this method
     * never hides it again.
     */
    fun bindTime(time: String?, alreadyFormatted: Boolean) {
        if (time.isNullOrEmpty()) {
            timeLabel.text = ""
            return
        }

        if (alreadyFormatted) {
            timeLabel.text = adapter.context.getString(R.string.app_loyalty_label_date) + " " + time
            // If reformatting or parsing fails, the catch ignores it and the label keeps the time
            // text as given.
            try {
                // The display-format text is converted back to the source format first, because
                // parseDateToMillis is fed source-format strings everywhere else in this class.
                val millis = parseDateToMillis(
                    reformatDate(time, displayFormat(), sourceFormat())
                )
                if (System.currentTimeMillis() >= millis) {
                    resultPanel.visibility = View.VISIBLE
                }
            } catch (_: Exception) {}
        } else {
            try {
                // The same fixed strings as in bindDate count as no time.
                if (time.isEmpty() || time == "0" || time == "19700101000000" || time == "00000000000000") {
                    timeLabel.text = ""
                } else {
                    timeLabel.text = adapter.context.getString(R.string.app_loyalty_label_date) + " " +
                            reformatDate(time, sourceFormat(), displayFormat())

                    val millis = parseDateToMillis(time)
                    if (System.currentTimeMillis() >= millis) {
                        resultPanel.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // Unlike the formatted branch, a failure here replaces the label with a single
                // space.
                timeLabel.text = " "
            }
        }
    }
}
