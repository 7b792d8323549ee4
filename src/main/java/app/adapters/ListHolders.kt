package app.adapters

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A row of CardListAdapter2's ticket list (type 0). */
class TicketViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var vehicleNumber: TextView
    lateinit var route: TextView
    lateinit var container: View
    lateinit var icon: ImageView
    lateinit var number: TextView
    lateinit var time: TextView
    lateinit var bottomSpace: View
    lateinit var footer: View
}

/** A row of CardListAdapter2's choice list (type 1). */
typealias SelectableViewHolder = ValueViewHolder

/** A card row of CardListAdapter2 (type 3). */
class CardProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var numberView: TextView
    lateinit var titleView: TextView
    lateinit var colorIcon: ImageView
    lateinit var divider: View
    lateinit var actionButton: View
    lateinit var bottomSpace: View
}

/** A sector row of CardListAdapter2 (the other types). */
class SectorItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var nameView: TextView
    lateinit var iconView: ImageView
    lateinit var divider: View
    lateinit var actionButton: View
    lateinit var bottomSpace: View
}

/** A terminal row of ItemAdapter (the BLE terminals found). */
class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var numberlabel: TextView
    lateinit var brandlabel: TextView
    lateinit var container: View
    lateinit var deviceIcon: ImageView
}

/*
 * Adapters and rows of CardActionClickListener's item branches from other versions of the app:
 * nothing here creates them, so they hold only the members those branches use.
 */
abstract class ActionHolderWrapper : RecyclerView.Adapter<CardViewHolder2>() {
    lateinit var context: Context
    var callback: ((Any?) -> Any?)? = null
    var itemList: List<Any?> = emptyList()
}

abstract class ListItemAdapter : RecyclerView.Adapter<ListItemViewHolder>() {
    var callback: ((Any?) -> Any?)? = null
    var items: List<Any?> = emptyList()
}

abstract class ListItemViewHolder(view: View) : RecyclerView.ViewHolder(view)

abstract class TripHeaderAdapter : RecyclerView.Adapter<TripHeaderHolder>() {
    var callback: ((Any?) -> Any?)? = null
    var items: List<Any?> = emptyList()
}

abstract class ItemHolder(view: View) : RecyclerView.ViewHolder(view)

abstract class BannerHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var banner: View
}

abstract class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view)

abstract class OperationAdapter : RecyclerView.Adapter<OperationViewHolder>() {
    var onOperationClick: ((ru.cyvezo.transport.api.models.operation.OperationItem?) -> Unit)? = null
    abstract fun getItem(position: Int): Any?
}

abstract class OperationViewHolder(view: View) : RecyclerView.ViewHolder(view)

/** A row of the favourites list (FavoriteCardsAdapter). */
class FavoriteCardHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var topNumberView: TextView
    lateinit var bottomNumberView: TextView
    lateinit var nameView: TextView
    lateinit var colorView: ImageView
    lateinit var dragHandleView: ImageView
    lateinit var separatorView: View
    lateinit var cardContainer: View
}


/** The favourites row as the drag helper starts a drag on it. */
typealias DraggableItem = FavoriteCardHolder

/** The favourites adapter's owner, under the name the drag listener reads. */
val FavoriteCardsAdapter.owner get() = context

/** A row of the virtual-card wallet list (CardListAdapter): the views its bind sets. */
class CardViewHolder(val adapter: CardListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    lateinit var numberText: TextView
    lateinit var secondNumberText: TextView
    lateinit var nameText: TextView
    lateinit var colorImage: ImageView
    lateinit var actionImage: ImageView
    lateinit var loadButton: View
    lateinit var newCardView: View
    lateinit var cardInfoView: View
    lateinit var lineView: View
    lateinit var divider: View
    fun applyActivation(active: Boolean) {}
    fun setExpiry(date: String?, active: Boolean) {}
    fun setDetailExpiry(date: String?) {}
}
