/*
 * Binds one of five kinds of list row, chosen once per adapter by the constructor used: transport
 * tickets, two single-choice string lists with a check mark on the selected entry, saved cards
 * with a colored dot, and card sectors with a per-sector icon. The Any-typed items and payload
 * fields change meaning with viewType, so getItemCount, onCreateViewHolder and onBindViewHolder
 * each cast them in matching when branches. onCreateViewHolder inflates the layout and, for ticket
 * and string rows, attaches click listeners that get the adapter and holder. Card and sector rows
 * wire their edit button on each bind. On API 35 and newer, the last row gets bottom padding from
 * the current window insets.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.DismissCallback
import app.cards.CardEntry
import app.session.BleVCardTicket
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.settings.ShapeDrawables
import app.ui.CardActionClickListener
import app.ui.ClickDispatcher
import app.util.AndroidUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardSectorItem

class CardListAdapter2 : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ticket mode: payload holds the Context used for strings, and the row list starts empty, so
     * getItemCount returns 0 until items is reassigned.
     */
    constructor(context: Context) {
        items = emptyList<Any>()
        payload = context
        viewType = 0
    }

    /**
     * String-choice mode: items is the list shown and payload is the entry that gets the check
     * mark, compared with ==, so only an exactly equal string is marked.
     */
    constructor(list: List<String>, selectedId: String) {
        items = list
        payload = selectedId
        viewType = 1
    }

    /**
     * Second string-choice mode with the roles swapped: the list goes to payload and the selected
     * string goes to items, with a null selection stored as an empty string.
     */
    constructor(title: String?, items: ArrayList<*>) {
        this.items = title ?: ""
        payload = items
        viewType = 2
    }

    /**
     * The given viewType picks the branch directly, and the bind code for 3 and for other values
     * reads the Context from payload and the rows from items.
     */
    constructor(viewType: Int, context: Context, items: ArrayList<*>) {
        this.items = items
        payload = context
        this.viewType = viewType
    }

    @JvmField
    var callback: DismissCallback? = null

    // Selects layout and binding: 0 tickets, 1 and 2 string choices, 3 cards, any other value sectors.
    @JvmField
    val viewType: Int

    /**
     * Meaning depends on viewType: a Context for 0, 3 and other values, the selected string for 1,
     * and the row list for 2.
     */
    @JvmField
    val payload: Any

    /**
     * A List for 0 and 1, an ArrayList for 3 and other values, and the selected string for 2;
     * being a var, the row list can be replaced after construction.
     */
    @JvmField
    var items: Any

    /**
     * Counts whichever field holds the rows for the mode, which for 2 is payload rather than
     * items.
     */
    override fun getItemCount(): Int = when (viewType) {
        0 -> (items as List<*>).size
        1 -> (items as List<*>).size
        2 -> (payload as ArrayList<*>).size
        3 -> (items as ArrayList<*>).size
        else -> (items as ArrayList<*>).size
    }

    /**
     * The layout comes from the adapter's viewType field, not from the parameter, so all rows of
     * one adapter share one layout and holder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (this.viewType) {
            0 -> {
                val view = AndroidUtils.inflate(parent, "parent", R.layout.item_ticket, parent, false)
                val holder = TicketViewHolder(view).apply {
                    vehicleNumber = view.findViewById(R.id.car_number)
                    route = view.findViewById(R.id.route)
                    container = view.findViewById(R.id.container)
                    icon = view.findViewById(R.id.icon)
                    number = view.findViewById(R.id.number)
                    time = view.findViewById(R.id.time)
                    bottomSpace = view.findViewById(R.id.bottom_space)
                    footer = view.findViewById(R.id.footer)
                }
                // For tickets only the inner container is clickable, while the string-choice rows
                // below make the whole row view clickable; each listener receives this adapter and
                // the holder.
                holder.container.setOnClickListener(CardActionClickListener(11, this, holder))
                holder
            }

            1 -> {
                val view = AndroidUtils.inflate(parent, "parent", R.layout.item_host, parent, false)
                val holder = SelectableViewHolder(view).apply {
                    label = view.findViewById(R.id.text)
                    checkIcon = view.findViewById(R.id.checkIcon)
                    container = view.findViewById(R.id.host_container)
                }
                view.setOnClickListener(CardActionClickListener(15, this, holder))
                holder
            }

            2 -> {
                val view = AndroidUtils.inflate(parent, "parent", R.layout.item_response_code, parent, false)
                val holder = ValueViewHolder(view).apply {
                    label = view.findViewById(R.id.cardValue)
                    checkIcon = view.findViewById(R.id.checkIcon)
                    container = view.findViewById(R.id.response_code_container)
                }
                view.setOnClickListener(CardActionClickListener(17, this, holder))
                holder
            }

            // Card and sector holders get no listener here because their edit button is wired on
            // each bind with the bound position.
            3 -> {
                val view = AndroidUtils.inflate(parent, "parent", R.layout.item_virtual_card, parent, false)
                CardProfileViewHolder(view).apply {
                    numberView = view.findViewById(R.id.card_number_text)
                    titleView = view.findViewById(R.id.card_title)
                    colorIcon = view.findViewById(R.id.item_icon)
                    divider = view.findViewById(R.id.divider)
                    actionButton = view.findViewById(R.id.edit)
                    bottomSpace = view.findViewById(R.id.list_bottom_space)
                }
            }

            else -> {
                val view = AndroidUtils.inflate(parent, "parent", R.layout.item_car, parent, false)
                SectorItemViewHolder(view).apply {
                    nameView = view.findViewById(R.id.name)
                    iconView = view.findViewById(R.id.item_icon)
                    divider = view.findViewById(R.id.divider)
                    actionButton = view.findViewById(R.id.edit)
                    bottomSpace = view.findViewById(R.id.list_bottom_space)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                val h = holder as TicketViewHolder
                val last = (items as List<*>).size - 1
                // Only the last ticket shows the footer; both states are set because holders are
                // recycled between positions.
                h.footer.visibility = if (position == last) View.VISIBLE else View.GONE

                // The first ticket gets a 15 dp top margin and every other one gets 0, all with 12
                // dp side margins; the else branch resets a recycled first-row view to a zero top
                // margin.
                if (position == 0) {
                    val container = h.container
                    val params = container.layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(
                        DeviceUtils.dpToPx(12), DeviceUtils.dpToPx(15),
                        DeviceUtils.dpToPx(12), 0
                    )
                    container.setLayoutParams(params)
                } else {
                    val container = h.container
                    val params = container.layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(DeviceUtils.dpToPx(12), 0, DeviceUtils.dpToPx(12), 0)
                    container.setLayoutParams(params)
                }

                val ticket = (items as List<*>)[position] as BleVCardTicket
                val ctx = payload as Context

                // The route value is appended after the localized route label with a single space.
                h.route.setText(ctx.getString(R.string.route) + " " + ticket.route)
                h.vehicleNumber.setText(DeviceUtils.formatCardNumber(ticket.vehicleNumber))

                // Each listed vehicleType code maps to an icon, two of them sharing the
                // bus/trolley drawable; any other value, such as 0x03, falls back to the default
                // icon.
                val iconRes = when (ticket.vehicleType) {
                    0x01 -> R.drawable.ic_vehicle_type_1
                    0x02 -> R.drawable.ic_bus_trolley
                    0x08 -> R.drawable.ic_vehicle_type_8
                    0x04 -> R.drawable.ic_vehicle_type_4
                    0x80 -> R.drawable.ic_vehicle_type_128
                    0x40 -> R.drawable.ic_vehicle_type_64
                    0x20 -> R.drawable.ic_bus_trolley
                    else -> R.drawable.ic_vehicle_default
                }
                h.icon.setImageResource(iconRes)

                // The fleet label and the ticket number are joined with no separator, unlike the
                // route line above.
                h.number.setText(ctx.getString(R.string.selected_fleet) + ticket.number)
                h.time.setText(ShapeDrawables.formatDateTime(ticket.time))

                // On API 35 and newer the last ticket's bottom space gets 10 dp plus the bottom
                // inset, e.g. 30 px plus a 48 px inset gives 78 px where 10 dp is 30 px, and other
                // rows get 10 dp alone. With no current activity or no insets, the !! throws, the
                // catch keeps the inset at 0, and only 10 dp is applied. Below API 35 the padding
                // is left as the layout sets it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val lastItem = (items as List<*>).size - 1
                    val space = h.bottomSpace
                    if (position == lastItem) {
                        var navBarHeight = 0
                        try {
                            val activity = App.currentActivity!!
                            val insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView())!!
                            // Type mask 7: status, navigation and caption bars.
                            navBarHeight = insets.getInsets(7).bottom
                        } catch (_: Exception) {
                        }
                        space.setPadding(0, 0, 0, DeviceUtils.dpToPx(10) + navBarHeight)
                    } else {
                        space.setPadding(0, 0, 0, DeviceUtils.dpToPx(10))
                    }
                }
            }

            1 -> {
                val h = holder as SelectableViewHolder
                val list = items as List<*>
                val item = list[position] as String
                h.label.setText(item)
                // INVISIBLE keeps the icon's space in the layout, so selected and unselected rows
                // keep the same size.
                h.checkIcon.visibility =
                    if (item == payload as String) View.VISIBLE else View.INVISIBLE

                // Same inset handling as tickets but on the container and with no 10 dp base: the
                // last row gets only the bottom inset and the others get 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val lastItem = list.size - 1
                    val container = h.container
                    if (position == lastItem) {
                        var navBarHeight = 0
                        try {
                            val activity = App.currentActivity!!
                            val insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView())!!
                            navBarHeight = insets.getInsets(7).bottom
                        } catch (_: Exception) {
                        }
                        container.setPadding(0, 0, 0, navBarHeight)
                    } else {
                        container.setPadding(0, 0, 0, 0)
                    }
                }
            }

            2 -> {
                val h = holder as ValueViewHolder
                // Rows come from payload and the selection from items, the reverse of mode 1.
                val payloadList = payload as ArrayList<*>
                val item = payloadList[position] as String
                h.label.setText(item)
                h.checkIcon.visibility =
                    if (item == (items as String)) View.VISIBLE else View.INVISIBLE

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val lastItem = payloadList.size - 1
                    val container = h.container
                    if (position == lastItem) {
                        var navBarHeight = 0
                        try {
                            val activity = App.currentActivity!!
                            val insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView())!!
                            navBarHeight = insets.getInsets(7).bottom
                        } catch (_: Exception) {
                        }
                        container.setPadding(0, 0, 0, navBarHeight)
                    } else {
                        container.setPadding(0, 0, 0, 0)
                    }
                }
            }

            3 -> {
                val h = holder as CardProfileViewHolder
                val ctx = payload as Context
                val titleView = h.titleView
                val numberView = h.numberView
                // Number and color icon are made visible before the try, so a recycled row shows
                // them even if binding fails part way.
                numberView.visibility = View.VISIBLE
                val colorView = h.colorIcon
                colorView.visibility = View.VISIBLE

                // The last card row gets the bottom inset as padding and the others get 0; a
                // failed inset lookup leaves 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val lastItem = (items as ArrayList<*>).size - 1
                    val space = h.bottomSpace
                    if (position == lastItem) {
                        var navBarHeight = 0
                        try {
                            val activity = App.currentActivity!!
                            val insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView())!!
                            navBarHeight = insets.getInsets(7).bottom
                        } catch (_: Exception) {
                        }
                        space.setPadding(0, 0, 0, navBarHeight)
                    } else {
                        space.setPadding(0, 0, 0, 0)
                    }
                }

                // Any failure below ends binding for this row. Views already set keep their
                // values, the color icon is cleared and the divider is set, and the rest keep
                // what the recycled view last showed.
                try {
                    val btnEdit = h.actionButton
                    // The dispatcher is built with the bound position, so it is replaced on every
                    // bind and a recycled button never keeps an earlier row's position.
                    btnEdit.setOnClickListener(ClickDispatcher(position, 3, this))

                    // Falls back to the card_data string when the profile or its name is null or
                    // zero-length or the cast fails, so a card whose profile is null shows
                    // card_data.
                    var profileName = try {
                        val nameValue = (items as ArrayList<*>)[position].let { (it as CardEntry).profile?.name }
                        if (nameValue == null || nameValue.length == 0) ctx.getString(R.string.card_data)
                        else (items as ArrayList<*>)[position].let { (it as CardEntry).profile?.name }
                    } catch (_: Exception) {
                        ctx.getString(R.string.card_data)
                    }

                    numberView.setText(
                        SecureSettings.formatMasked(
                            ((items as ArrayList<*>)[position] as CardEntry).number, false
                        )
                    )

                    val alias = (items as ArrayList<*>)[position].let { (it as CardEntry).alias }
                    // A non-null, non-zero-length alias wins over the profile-based name worked
                    // out above.
                    titleView.setText(
                        if (alias == null || alias.length == 0)
                            profileName
                        else
                            (items as ArrayList<*>)[position].let { (it as CardEntry).alias }
                    )

                    titleView.visibility = View.VISIBLE
                    numberView.visibility = View.VISIBLE

                    // A missing "#" is added, so "1E88E5" becomes "#1E88E5". A null color fails
                    // the String cast, and parseColor throws on a malformed value. In both cases
                    // the outer catch clears the icon and sets the divider.
                    val raw = (items as ArrayList<*>)[position].let { (it as CardEntry).color }
                    val hex = if (!(raw as String).startsWith("#", false)) {
                        "#$raw"
                    } else {
                        raw
                    }
                    val color = Color.parseColor(hex)
                    // The oval has a 1 px intrinsic size, so its shown size depends on how the
                    // ImageView scales it.
                    val circle = ShapeDrawable(OvalShape()).apply {
                        setIntrinsicHeight(1)
                        setIntrinsicWidth(1)
                        getPaint().setColor(color)
                    }
                    colorView.setImageDrawable(circle)
                    // The last card hides its divider with INVISIBLE, which keeps its space, while
                    // every other row shows it.
                    h.divider.visibility =
                        if (position == (items as ArrayList<*>).size - 1) View.INVISIBLE
                        else View.VISIBLE
                } catch (_: Exception) {
                    colorView.setImageDrawable(null)
                    h.divider.visibility =
                        if (position == (items as ArrayList<*>).size - 1) View.INVISIBLE
                        else View.VISIBLE
                }
            }

            else -> {
                val h = holder as SectorItemViewHolder
                val ctx = payload as Context
                val iconView = h.iconView

                // Same inset rule as card rows: the last sector row gets the bottom inset as
                // padding and the others get 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val lastItem = (items as ArrayList<*>).size - 1
                    val space = h.bottomSpace
                    if (position == lastItem) {
                        var navBarHeight = 0
                        try {
                            val activity = App.currentActivity!!
                            val insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView())!!
                            navBarHeight = insets.getInsets(7).bottom
                        } catch (_: Exception) {
                        }
                        space.setPadding(0, 0, 0, navBarHeight)
                    } else {
                        space.setPadding(0, 0, 0, 0)
                    }
                }

                // Any failure here, including a wrong element type, stops binding and is ignored,
                // so the row keeps whatever name, icon or divider the recycled view last showed.
                try {
                    h.actionButton.setOnClickListener(ClickDispatcher(position, 4, this))
                    h.nameView.setText((items as ArrayList<*>)[position].let { (it as CardSectorItem).name })

                    try {
                        // Looks up a drawable named from the sector value, e.g. sector 5 gives
                        // ic_widget_sector_5. getIdentifier returns 0 when no such drawable
                        // exists, and the throw sends that case to the balance icon.
                        val resId = ctx.getResources().getIdentifier(
                            "ic_widget_sector_" + (items as ArrayList<*>)[position].let { (it as CardSectorItem).sector },
                            "drawable",
                            ctx.getPackageName()
                        )
                        if (resId == 0) {
                            throw Exception()
                        }
                        iconView.setImageResource(resId)
                    } catch (_: Exception) {
                        iconView.setImageResource(R.drawable.balance)
                    }

                    h.divider.visibility =
                        if (position == (items as ArrayList<*>).size - 1) View.INVISIBLE
                        else View.VISIBLE
                } catch (_: Exception) {
                }
            }
        }
    }
}
