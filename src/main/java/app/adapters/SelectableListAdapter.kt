/*
 * One adapter draws three kinds of selectable list, chosen by the viewType given at construction
 * rather than per row: maps, payment methods and regions. onCreateViewHolder inflates the matching
 * layout, fills that holder's view fields and attaches a click that passes the tapped item to
 * selectionListener. onBindViewHolder sets name text and the selection mark for each row. It also
 * pads the last row by the bottom system-bar inset on newer SDKs. Payment rows format a masked
 * card number, an expiry date and a card-type icon. Region rows thicken the divider after the
 * featured group.
 */
package app.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import app.ui.OnItemSelectedListener
import ru.cyvezo.transport.App
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * These values are matched against the constructor's viewType, not the per-row type RecyclerView
 * passes in. Any value other than 0 or 1 falls through to the region branches.
 */
private const val VIEW_TYPE_MAP = 0
private const val VIEW_TYPE_PAYMETHOD = 1
private const val VIEW_TYPE_REGION = 2

/**
 * selectedId is compared with item ids for maps and regions, but with the row position for payment
 * methods.
 */
class SelectableListAdapter(
    val items: List<Any?>,
    val selectedId: Int,
    val viewType: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This form fixes viewType to 1, so it always builds the payment method list.
     */
    constructor(selectedId: Int, arrayList: ArrayList<Any?>) : this(arrayList, selectedId, 1)

    var selectionListener: OnItemSelectedListener? = null

    /** The listener under the name the row clicks read. */
    val listener get() = selectionListener

    /**
     * Every branch returns the list size. The payment branch first casts items to ArrayList, so
     * another List type throws there.
     */
    override fun getItemCount(): Int {
        return when (viewType) {
            VIEW_TYPE_MAP -> {
                items.size
            }

            VIEW_TYPE_PAYMETHOD -> {
                val arrayList = (items as ArrayList<*>)
                arrayList.size
            }

            VIEW_TYPE_REGION -> {
                items.size
            }

            else -> {
                items.size
            }
        }
    }

    /**
     * Holders are recycled, so each branch sets visibility and padding on both paths rather than
     * relying on layout defaults.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val localSelectedId = selectedId
        val localItems = items
        when (viewType) {
            VIEW_TYPE_MAP -> {
                val mapHolder = holder as MapHolder
                val mapItem = localItems[position] as MapListItem

                val mapName = mapItem.name
                mapHolder.nameView.text = mapName

                val iconVisibility = if (mapItem.id == localSelectedId) View.VISIBLE else View.INVISIBLE
                mapHolder.selectedIcon.visibility = iconVisibility

                // Keep the last row clear of the system bars
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    if (position == localItems.size - 1) {
                        val rowViewSystemBars = mapHolder.rowView
                        val bottomPaddingPx = try {
                            val decorView: View = App.currentActivity!!.window.decorView
                            ViewCompat.getRootWindowInsets(decorView)
                                ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                        } catch (e: Exception) {
                            0
                        }
                        rowViewSystemBars.setPadding(0, 0, 0, bottomPaddingPx)
                    } else {
                        val rowViewSystemBars = mapHolder.rowView
                        rowViewSystemBars.setPadding(0, 0, 0, 0)
                    }
                }
            }

            VIEW_TYPE_PAYMETHOD -> {
                val paymethodHolder = holder as PaymethodHolder
                // A null element is allowed here and is drawn as the empty "add" row further down.
                val paymethodList = localItems as ArrayList<Any?>
                val paymethodItem = paymethodList[position] as PaymethodItem?

                val isLastItem = position == paymethodList.size - 1
                // The last row has no divider below it, and on SDK 35 and newer it gets the
                // system-bar inset as bottom padding.
                if (isLastItem) {
                    paymethodHolder.dividerView.visibility = View.GONE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        val rowViewSystemBars = paymethodHolder.rowView
                        val bottomPaddingPx = try {
                            val decorView: View = App.currentActivity!!.window.decorView
                            ViewCompat.getRootWindowInsets(decorView)
                                ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                        } catch (e: Exception) {
                            0
                        }
                        rowViewSystemBars.setPadding(0, 0, 0, bottomPaddingPx)
                    }
                } else {
                    paymethodHolder.dividerView.visibility = View.VISIBLE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        val rowViewSystemBars = paymethodHolder.rowView
                        rowViewSystemBars.setPadding(0, 0, 0, 0)
                    }
                }

                val selectedIconView = paymethodHolder.selectedIcon
                // The check mark follows the position. selectedId 0 therefore marks the first row,
                // whatever its item.
                if (localSelectedId == position) {
                    selectedIconView.visibility = View.VISIBLE
                } else {
                    selectedIconView.visibility = View.INVISIBLE
                }

                val emptyLabelView = paymethodHolder.emptyLabel
                val cardIconView = paymethodHolder.cardIcon
                val numberView = paymethodHolder.numberView
                val expiryView = paymethodHolder.expiryView
                // Requires a non-null name and expdate; either being null throws on the !! below.
                if (paymethodItem != null) {
                    numberView.visibility = View.VISIBLE
                    expiryView.visibility = View.VISIBLE
                    emptyLabelView.visibility = View.GONE

                    val rawNumber = (paymethodList[position] as PaymethodItem).name!!
                    var paddedNumber = rawNumber
                    // Widen the masked part, if any, until the number has 16 characters
                    while (paddedNumber.length < 16 && paddedNumber.contains("*")) {
                        paddedNumber = paddedNumber.replace("*", "**")
                    }
                    // A space is added after each full group of four characters:
                    // "1234********5678" becomes "1234 **** **** 5678 ". Any shorter tail gets no
                    // space.
                    val formattedNumber = Pattern.compile("....")
                        .matcher(paddedNumber)
                        .replaceAll("$0 ")
                    numberView.text = formattedNumber

                    // The masked view gets the same grouped text. It is shown only when the expiry
                    // date is empty, in place of the number and expiry pair.
                    val nFormatted = Pattern.compile("....")
                        .matcher(paddedNumber)
                        .replaceAll("$0 ")
                    val accentView = paymethodHolder.maskedNumberView
                    accentView.text = nFormatted

                    val expDate = paymethodItem.expdate!!
                    if (expDate.isNotEmpty()) {
                        // The stored expiry is converted from the source pattern to the display
                        // pattern given by DateFormatSettings.
                        val formattedExpDate = SecureSettings.reformatDate(
                            paymethodItem.expdate,
                            DateFormatSettings.sourceFormat(),
                            DateFormatSettings.displayFormat()
                        )
                        expiryView.text = formattedExpDate
                        expiryView.visibility = View.VISIBLE
                        numberView.visibility = View.VISIBLE
                        accentView.visibility = View.GONE
                    } else {
                        expiryView.text = ""
                        expiryView.visibility = View.INVISIBLE
                        numberView.visibility = View.INVISIBLE
                        accentView.visibility = View.VISIBLE
                    }

                    val cardName = paymethodItem.name
                    // A result of 0 means no card type matched the name, so the icon is hidden.
                    // Any other value is used as a drawable resource id.
                    val cardTypeRes = SecureSettings.getTypeByPattern(cardName)
                    if (cardTypeRes != 0) {
                        cardIconView.visibility = View.VISIBLE
                        val appContext = App.appContext
                        val drawable = ContextCompat.getDrawable(appContext, cardTypeRes)
                        cardIconView.setImageDrawable(drawable)
                    } else {
                        cardIconView.visibility = View.INVISIBLE
                    }
                } else {
                    // A null item is the empty row: its label is shown and the icon becomes a
                    // right arrow.
                    numberView.visibility = View.INVISIBLE
                    expiryView.visibility = View.INVISIBLE
                    emptyLabelView.visibility = View.VISIBLE
                    cardIconView.visibility = View.VISIBLE

                    val appContext = App.appContext
                    val drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_arrow_directed_right)
                    cardIconView.setImageDrawable(drawable)
                }
            }

            else -> {
                // The else branch covers VIEW_TYPE_REGION and any other viewType, matching
                // onCreateViewHolder.
                val regionHolder = holder as RegionHolder
                val regionItem = localItems[position] as RegionItem

                val regionName = regionItem.name
                regionHolder.nameView.text = regionName

                // Find the last region that belongs to the featured group
                val regionAdapter = regionHolder.adapter
                val regionItems = regionAdapter.items
                // The scan runs backwards from the end. After previous() returns an element,
                // nextIndex() is that element's index. With featured ids at positions 0 and 1 of
                // five, it stops at index 1. If no id is featured, the result stays -1 and no row
                // matches it.
                val iterator = regionItems.listIterator(regionItems.size)
                var lastDefaultIndex = -1
                while (iterator.hasPrevious()) {
                    val region = iterator.previous() as RegionItem
                    if (region.id in BuildConfig.FEATURED_REGION_IDS) {
                        lastDefaultIndex = iterator.nextIndex()
                        break
                    }
                }

                // A thicker divider separates the featured group from the rest
                val dividerView = regionHolder.dividerView
                // The divider is thickened only when featured regions are followed by at least one
                // other region. If the featured group reaches the last index, that row keeps the
                // thin divider. Heights are raw pixels, 3 against 1.
                if (lastDefaultIndex == position && lastDefaultIndex != regionAdapter.items.lastIndex) {
                    dividerView.layoutParams.height = 3
                    // The changed params are set again so the new height takes effect on layout.
                    dividerView.setLayoutParams(dividerView.layoutParams)
                } else {
                    dividerView.layoutParams.height = 1
                    dividerView.setLayoutParams(dividerView.layoutParams)
                }

                val checkVisibility = if (regionItem.id == localSelectedId) View.VISIBLE else View.INVISIBLE
                regionHolder.checkView.visibility = checkVisibility

                // Here the inset goes on the holder's paddingView rather than on the row itself;
                // as with the other types, non-last rows are reset to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    if (position == localItems.size - 1) {
                        val paddingViewSystemBars = regionHolder.paddingView
                        val bottomPaddingPx = try {
                            val decorView: View = App.currentActivity!!.window.decorView
                            ViewCompat.getRootWindowInsets(decorView)
                                ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                        } catch (e: Exception) {
                            0
                        }
                        paddingViewSystemBars.setPadding(0, 0, 0, bottomPaddingPx)
                    } else {
                        val paddingViewSystemBars = regionHolder.paddingView
                        paddingViewSystemBars.setPadding(0, 0, 0, 0)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The parameter viewType is ignored; the adapter-wide viewType picks the layout, so every
        // row in one adapter has the same holder class.
        when (this.viewType) {
            VIEW_TYPE_MAP -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_map, parent, false)
                val mapHolder = MapHolder(view)

                mapHolder.nameView = view.findViewById(R.id.name)
                mapHolder.rowView = view.findViewById(R.id.spacer)
                mapHolder.selectedIcon = view.findViewById(R.id.checkmark)

                // The click reads the holder's current position at tap time. NO_POSITION, seen
                // while the row is being removed or rebound, is skipped, and nothing happens while
                // selectionListener is null.
                view.setOnClickListener { mapHolder.absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { selectionListener?.invoke(items[it]) } }
                return mapHolder
            }

            VIEW_TYPE_PAYMETHOD -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_paymethod, parent, false)
                val paymethodHolder = PaymethodHolder(view)

                paymethodHolder.numberView = view.findViewById(R.id.number)
                paymethodHolder.maskedNumberView = view.findViewById(R.id.allfour)
                paymethodHolder.expiryView = view.findViewById(R.id.expdate)
                paymethodHolder.cardIcon = view.findViewById(R.id.icon)
                paymethodHolder.selectedIcon = view.findViewById(R.id.selected_icon)
                paymethodHolder.dividerView = view.findViewById(R.id.divider)
                paymethodHolder.emptyLabel = view.findViewById(R.id.empty)
                paymethodHolder.rowView = view.findViewById(R.id.row)

                // Same guard as for maps, but using adapterPosition; the item passed may be null
                // for the empty row.
                view.setOnClickListener { paymethodHolder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { selectionListener?.invoke(items[it]) } }
                return paymethodHolder
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_region, parent, false)
                // The region holder gets this adapter; its bind step reads adapter.items for the
                // featured-group scan.
                return RegionHolder(this, view)
            }
        }
    }
}
