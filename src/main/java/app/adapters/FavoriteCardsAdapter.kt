/*
 * Shows favourite cards with a masked number, an optional alias, a colour dot and a drag handle,
 * and supports reordering and swiping. Reordering swaps entries in cards in place and reports the
 * new order as a list of card numbers. Deletes and clicks only rebind the rows and pass the card
 * to a listener, leaving cards unchanged here. Tapping a row's container goes to the owner's
 * onCardClick instead of onItemClickListener.
 */
package app.adapters

import android.view.ViewGroup
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.background.NoOpClickListener
import app.background.TouchActionListener
import ru.cyvezo.transport.App
import app.drag.ItemDragCallback
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.text.StringUtils
import app.ui.ListCallback
import app.util.AndroidUtils
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import java.util.Collections

class FavoriteCardsAdapter(
    val context: CardListOwner
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemDragCallback {
    var cards: MutableList<FavoriteCardItem> = mutableListOf()
    var onItemClickListener: ListCallback? = null
    var onItemDeleteListener: ListCallback? = null
    var onOrderChangedListener: ListCallback? = null


    override val emptyList = emptyList<Any>()
    override val maxSize = DeviceUtils.dpToPx(30)
    override val rightActions = listOf(-1)
    override val leftActions = listOf(-1)
    override fun getItemCount(): Int = cards.size
    override fun isSwipeEnabled(): Boolean {
        return true
    }

    override fun canDrag(index: Int?) : Boolean{
        // Dragging is allowed only with two or more cards, matching the handle being hidden below
        // that count.
        return cards.size > 1;
    }

    override fun onDelete(index: Int) {
        notifyDataSetChanged()
        // index must still be valid in cards; no entry is removed here.
        onItemDeleteListener?.invoke(cards[index])
    }
    override fun onItemClick(position: Int) {
        notifyDataSetChanged()
        onItemClickListener?.invoke(cards[position])
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // With [A, B, C], a move from 0 to 1 gives [B, A, C], and the listener receives the
        // numbers of B, A and C in that order.
        Collections.swap(cards, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        try {
            val adapterList = mutableListOf<Any>()
            for (cardItem in cards) {
                adapterList.add(cardItem.getNumber())
            }
            onOrderChangedListener?.invoke(adapterList)
        } catch (e: Exception) {}
        return true
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cardHolder = holder as FavoriteCardHolder
        val item  = cards[position]
             val topMaskedNumber = SecureSettings.formatMasked(item.getNumber(), false)
                 cardHolder.topNumberView.text = topMaskedNumber
             val maskedNumber = SecureSettings.formatMasked(item.getNumber(), false)
                cardHolder.bottomNumberView.text = maskedNumber

        // Without an alias only the bottom number shows; the top number and alias are INVISIBLE
        // rather than GONE, so they still take up their space.
        if(item.getName() == null || item.getName().length == 0) {
            cardHolder.bottomNumberView.visibility = View.VISIBLE
            cardHolder.nameView.visibility = View.INVISIBLE
            cardHolder.topNumberView.visibility = View.INVISIBLE
        } else {
            var visibleTitle = "";
            try {
                // Aliases longer than 20 characters are shortened by StringUtils.truncate; if that
                // throws, the alias text stays empty.
                visibleTitle = if(item.getName().length > 20) StringUtils.truncate(20,item.getName()) else  item.getName();
            }catch (e: Exception) {}

            cardHolder.nameView.text = visibleTitle
            cardHolder.bottomNumberView.visibility = View.GONE
            cardHolder.nameView.visibility = View.VISIBLE
            cardHolder.topNumberView.visibility = View.VISIBLE
        }

        // Show/hide separator
        cardHolder.separatorView.visibility =
            if (position == cards.size - 1) View.GONE else View.VISIBLE

        // Recycled handles get their alpha, icon and listeners set again whenever there are two or
        // more cards.
        if (cards.size <= 1) {
            cardHolder.dragHandleView.visibility = View.INVISIBLE
        } else {
            cardHolder.dragHandleView.alpha = 1f;
            cardHolder.dragHandleView.visibility = View.VISIBLE
            cardHolder.dragHandleView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.ic_move))
            cardHolder.dragHandleView.setOnTouchListener( TouchActionListener(1, this, cardHolder))
            cardHolder.dragHandleView.setOnClickListener(NoOpClickListener(2))
        }

        val colorData = item.getColor();

            val tileBackgroundDrawable =     DeviceUtils.createColorDot(colorData);
            cardHolder.colorView.setImageDrawable(tileBackgroundDrawable);


        // The item is captured at bind time; a dragged row keeps its holder, so the captured card
        // still matches it after notifyItemMoved.
        cardHolder.cardContainer.setOnClickListener {
            context?.onCardClick(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = AndroidUtils.inflate(parent, "parent", R.layout.item_favorite_card, parent, false)
        val cardItem        = FavoriteCardHolder(v)
        cardItem.topNumberView    = v.findViewById(R.id.card_number_top)
        cardItem.bottomNumberView = v.findViewById(R.id.card_number_bottom)
        cardItem.nameView =  v.findViewById(R.id.tx_fav_card_alias)
        cardItem.colorView =  v.findViewById(R.id.img_fav_card_color)
        cardItem.dragHandleView =  v.findViewById(R.id.icon_delete_card)
        cardItem.separatorView =  v.findViewById(R.id.arrow_cards_separator)
        cardItem.cardContainer =  v.findViewById(R.id.fav_card)
        return cardItem
    }
}
