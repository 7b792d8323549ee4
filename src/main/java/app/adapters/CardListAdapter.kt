/*
 * Backs a RecyclerView list of wallet cards in three bands. The first band is the user set of
 * virtual-card keys read from regional shared preferences. The second is the physical cards not
 * already among the virtual ones, and the third, when there are new cards, is a header row
 * followed by those cards. loadCards fills the keys and their stored status data at construction;
 * updateCards later replaces every map and list together, but only when something differs, then
 * rebuilds the index lists and redraws. onBindViewHolder picks the band from the position alone,
 * and onItemMoved reorders only the user-set keys and reports the new order.
 */
package app.adapters

import app.background.NoOpClickListener
import app.background.TouchActionListener
import app.ui.ActionClickListener
import app.ui.CardStore
import app.cards.IndexedClickListener
import app.ui.OnItemMovedListener
import app.ui.OnItemSelectedListener
import app.drag.ItemDragCallback
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.HexCodec
import app.settings.ShapeDrawables
import app.util.AndroidUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat

import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import app.settings.SecureSettings

/**
 * Acts as its own ItemDragCallback, so the position queries below read the same orderedKeys, cards
 * and newCards that drive binding and getItemCount.
 */
class CardListAdapter(val context: Context, val cardStore: CardStore) : RecyclerView.Adapter<RecyclerView.ViewHolder> (), ItemDragCallback {

    /**
     * Invoked by onItemChanged with the key at the changed position passed as both arguments.
     */
    var swapListener: OnItemMovedListener? = null

    // What its click listeners read (ActionClickListener, ClickDispatcher kind 2): the rows before
    // the new cards are the user set (headerItems) and the physical cards (extraItems).
    var onCardClick: ((String?) -> Unit)? = null
    var longClickListener: ((String?, Any?) -> Unit)? = null
    val pendingDeactivation = HashMap<String?, Boolean>()
    val blockedCards = HashMap<String?, Boolean>()
    val headerItems get() = orderedKeys
    val extraItems get() = cards

    /**
     * Redraws everything before notifying; a position past the user set throws out of this method
     * because there is no try here.
     */
    override fun onItemChanged(position: Int) {

        notifyDataSetChanged()
        swapListener?.invoke(orderedKeys[position], orderedKeys[position])
    }

    override fun isLongPressDragEnabled(): Boolean = true

    /**
     * Selecting a physical-card or new-card row indexes past orderedKeys, and the exception is
     * swallowed after the redraw, so selectListener only ever hears about user-set rows.
     */
    override fun onItemSelected(position: Int) {
        try {
            notifyDataSetChanged()
            selectListener?.invoke(orderedKeys[position])
        } catch (_: Exception) {}
    }

    var selectListener: OnItemSelectedListener? = null

    var orderListener: OnItemSelectedListener? = null

    var auxiliaryListener: OnItemMovedListener? = null

    /**
     * User-set keys in display order: row i of the first band binds orderedKeys[i].
     */
    var orderedKeys = ArrayList<String>()

    /**
     * Thirty dp converted to pixels once at construction and returned unchanged by
     * getPreferredSize.
     */
    val dpSize = DeviceUtils.dpToPx(30)

    /**
     * Keyed by user-set key; a true entry forces the row to be drawn activated and to stay in
     * allIndices even with status 200.
     */
    var activatedMap = HashMap<String, Boolean>()
    var visualInfos = HashMap<String, VirtualCardVisualInfo>()
    /**
     * User-set key to card item; the masked number and the fallback expiry date come from here.
     */
    var cardItems = HashMap<String, CardListItem>()
    /**
     * Stored status per key; a missing stored value is read as 0.
     */
    var statusCodes = HashMap<String, Int>()
    /**
     * Per key, whether the stored status time is at least 48 hours old (see isStatusExpired).
     */
    var loadedFlags = HashMap<String, Boolean>()
    /**
     * Rows after the header; compared as a set in updateCards.
     */
    var newCards = listOf<CardListItem>()
    /**
     * Physical cards whose number matches no entry in cardItems; they fill positions
     * orderedKeys.size until just before the header.
     */
    var cards = listOf<CardListItem>()
    var details = HashMap<String, PCardInfoDetail>()
    /**
     * Color id to color; reached through profiles[...].color.id.
     */
    var colorMap = hashMapOf<Int, CardColor>()
    var profiles = hashMapOf<Int, CardProfile>()
    /**
     * User-set key to profile id, used to look up the profile name and color of a virtual card.
     */
    var profileIds = hashMapOf<String, Int>()

    /**
     * Only physical-card, header and new-card positions; set by rebuildIndices.
     */
    private var activeIndices = listOf<Int>()
    /**
     * activeIndices plus each user-set row, except status 200 rows that are neither expired nor
     * activated.
     */
    private var allIndices = listOf<Int>()

    /**
     * Runs loadCards while constructing, so keys, status codes and flags exist before the first
     * bind, while the visual, detail and profile maps stay empty until updateCards.
     */
    init {
        loadCards()
    }

    /**
     * Selectable positions are user-set rows whose key starts with "activate_", then every
     * physical card, the header and every new card.
     */
    override fun getSelectableIndices(): List<Int> {

        val ret = mutableListOf<Int>()
        try {
            var cIndex = 0
            orderedKeys.forEach { key ->
                if (key.startsWith("activate_")) ret.add(cIndex)
                cIndex++
            }
        } catch (_: Exception) {}
        // With 3 keys and 2 physical cards, this adds 3 and 4.
        try { if (cards.isNotEmpty()) for (i in cards.indices) ret.add(orderedKeys.size + i) } catch (_: Exception) {}
        // Continuing that example with 2 new cards, the header is 5 and the new cards are 6 and 7,
        // matching an item count of 8.
        try { if (newCards.isNotEmpty()) { ret.add(orderedKeys.size + cards.size); for (i in newCards.indices) ret.add(orderedKeys.size + cards.size + i + 1)} } catch (_: Exception) {}
        return ret
    }



    /**
     * Only user-set rows not starting with "activate_" are refused; any position past orderedKeys,
     * or a null position, throws inside the try and falls through to true.
     */
    override fun canDragItem(position: Int?): Boolean {

        // With one key or none there is nothing to reorder, and onBindViewHolder also hides the
        // action image in that case.
        if (orderedKeys.size <= 1) return false
        try { if (orderedKeys[position!!].startsWith("activate_")) return false
        } catch (_: Exception) {}

        return true
    }

    override fun getPreferredSize(): Int {
        return dpSize
    }
    override fun getActiveIndices(): List<Int> {
        return activeIndices
    }

    override fun getAllIndices(): List<Int> {

        return allIndices
    }

    /**
     * Returns true when the stored status time, taken back to its local midnight, lies 48 hours or
     * more from now.
     */
    fun isStatusExpired(vid: String): Boolean {
        // Preferences are keyed by a SHA-256 digest of the key's UTF-8 bytes rather than by the
        // key itself; loadStatusCodes computes the same digest.
        val virtualHashed = AndroidUtils.digestToString("SHA-256", HexCodec.toUtf8Bytes(vid), "SC", "digest(...)")
        val sp = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), Context.MODE_PRIVATE)
        // 0 means no time was stored, and such a card never counts as expired.
        val savedStatusTime = sp.getLong("virtual-card-status-time-$virtualHashed", 0)

        if (savedStatusTime > 0) {
            // Truncating to midnight shortens the window: a time saved at 23:00 becomes 00:00 of
            // that day, so the card expires 25 hours after saving.
            val saved = Calendar.getInstance().apply {
                timeInMillis = savedStatusTime
                set(Calendar.HOUR_OF_DAY, 0) // 00:00:00.000
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // abs makes a stored time 48 hours or more in the future count as expired too.
            val diff = abs(System.currentTimeMillis() - saved)
            return diff >= TimeUnit.HOURS.toMillis(48)
        }
        return false
    }

    fun loadStatusCodes(cards: List<String>): HashMap<String, Int> {
        val ret = HashMap<String, Int>()

        // A key whose digest or read throws gets no entry, so statusCodes[key] is null for it and
        // rebuildIndices keeps its row.
        cards.forEach { vc ->
            try {
                val virtualHashed = AndroidUtils.digestToString("SHA-256", HexCodec.toUtf8Bytes(vc), "SC", "digest(...)")
                val sp = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), Context.MODE_PRIVATE)
                var status = sp.getInt("virtual-card-status-$virtualHashed", -1)

                // Missing and stored -1 both become 0, so later checks never see -1 from here.
                if (status == -1) status = 0

                ret[vc] = status

            } catch (_: Exception) {}
        }
        return ret
    }

    fun loadActivationFlags(cards: List<String>): HashMap<String, Boolean> {
        val ret = HashMap<String, Boolean>()

        cards.forEach { vc ->
            try {
                // A key whose check throws gets no entry, which reads the same as not expired at
                // every use.
                ret[vc] = isStatusExpired(vc)
            } catch (_: Exception) {}
        }
        return ret
    }

    /**
     * The parameter shadows the field, so positions and sizes come from the list passed in, while
     * statusCodes, loadedFlags, activatedMap, cards and newCards are read from the fields, which
     * callers assign first.
     */
    fun rebuildIndices(orderedKeys: ArrayList<String>) {

        try {
            val active = mutableListOf<Int>()
            val all = mutableListOf<Int>()
            // ✅ orderedKeys 기반
            orderedKeys.forEachIndexed { index, key ->

                val status = statusCodes[key]

                // a card with status 200 is only listed when expired or activated
                if (status == 200) {
                    if (loadedFlags[key] == true || activatedMap[key] == true) {
                        all.add(index)
                    }
                }
                else {
                    all.add(index)
                }
            }

            // Physical and new-card rows go into both lists; e.g. 3 keys and 1 card add 3 to each.
            if (cards.isNotEmpty()) {
                for (i in cards.indices) {
                    active.add(orderedKeys.size + i)
                    all.add(orderedKeys.size + i)
                }
            }

            // The header at orderedKeys.size + cards.size is listed in both, followed by each new
            // card one position later.
            if (newCards.isNotEmpty()) {
                active.add(orderedKeys.size + cards.size)
                all.add(orderedKeys.size + cards.size)

                for (i in newCards.indices) {
                    active.add(orderedKeys.size + cards.size + i + 1)
                    all.add(orderedKeys.size + cards.size + i + 1)
                }
            }

            // Both lists change together only when the whole build finished; an exception keeps
            // the previous lists.
            this.activeIndices = active
            this.allIndices = all
        } catch (_: Exception) {}
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateCards(newVisualInfo: HashMap<String, VirtualCardVisualInfo>, cards: HashMap<String, CardListItem>, virtualCards: HashMap<String, Boolean>, newCards: ArrayList<CardListItem>, _cards: List<CardListItem>, infos: HashMap<String, PCardInfoDetail>, colors: HashMap<Int, CardColor>, userProfiles: HashMap<Int, CardProfile>, cardProfileMapping: HashMap<String, Int>) {

        // The key order is always reread from preferences here instead of coming from the
        // arguments.
        val sp = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), Context.MODE_PRIVATE)
        val userSetRaw = sp.getString("virtual-card-user-set", null)
        var cardUserSet = userSetRaw?.split("|") ?: emptyList()
        cardUserSet = ArrayList(cardUserSet)

        // Drops physical cards whose number already appears among the card items; for numbers A
        // and B with a card item numbered B, this.cards becomes [A].
        val newAppKeyCards = _cards.filter { id -> cards.values.find { id.number == it.number } == null}
        // Status codes and flags are recomputed on every call, so a changed stored status or an
        // elapsed 48 hours alone triggers a redraw.
        val codes = loadStatusCodes(cardUserSet)
        val sFlags = loadActivationFlags(cardUserSet)

        // newCards are compared by size and containsAll, so the same cards in another order count
        // as unchanged and the old order stays on screen.
        if (newVisualInfo != visualInfos || cards != cardItems || cardUserSet != orderedKeys || codes != statusCodes || sFlags != loadedFlags || virtualCards != activatedMap || infos != details || newAppKeyCards != this.cards || this.newCards.size != newCards.size || !this.newCards.containsAll(newCards) || colors != this.colorMap || userProfiles != this.profiles || cardProfileMapping != this.profileIds) {

            visualInfos = newVisualInfo
            cardItems = cards
            this@CardListAdapter.profileIds = cardProfileMapping
            this@CardListAdapter.colorMap = colors
            // A fresh copy, so the list that onItemMoved swaps in place is never the caller's
            // list.
            orderedKeys = ArrayList(cardUserSet)
            statusCodes = codes
            details = infos
            this.cards = newAppKeyCards
            this.newCards = newCards
            loadedFlags = sFlags
            this.profiles = userProfiles
            activatedMap = virtualCards

            // Called after every field above is assigned, because rebuildIndices reads them.
            rebuildIndices(ArrayList(cardUserSet))
            notifyDataSetChanged()
        }
    }

    /**
     * Reloads only the keys, codes and flags; the other maps keep whatever they held and no redraw
     * is requested.
     */
    fun loadCards() {

        val sp = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), Context.MODE_PRIVATE)

        val userSetRaw = sp.getString("virtual-card-user-set", null)
        val cardUserSet = userSetRaw?.split("|") ?: emptyList()

        orderedKeys = ArrayList(cardUserSet)
        AppLogger.log(DeviceUtils.logger, "CARD LIST", orderedKeys.joinToString("|"))
        statusCodes = loadStatusCodes(orderedKeys)
        loadedFlags = loadActivationFlags(orderedKeys)

        rebuildIndices(orderedKeys)
    }

    override fun getItemCount(): Int {
        // rows: user set, physical cards, then a header row and the new cards when there are any
        return if (newCards.isNotEmpty()) orderedKeys.size + 1 + newCards.size + cards.size else orderedKeys.size + cards.size
    }

    /**
     * One layout serves every row; onBindViewHolder shows and hides its parts per band.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wallet_card, parent, false)
        return CardViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder, so the cast always holds.
        with(holder as CardViewHolder) {

            // Holders are recycled across bands, so every part's visibility is reset before the
            // band-specific setup below.
            numberText.visibility = View.VISIBLE
            colorImage.visibility = View.VISIBLE
            actionImage.visibility = View.VISIBLE
            loadButton.visibility = View.VISIBLE
            secondNumberText.visibility = View.GONE
            nameText.visibility = View.VISIBLE
            newCardView.visibility = View.GONE

            // Starts each row deactivated; only the physical-card branch and the user-set branch
            // turn it on.
            applyActivation(false)

            // Clears the touch listener and neutral click listeners left by a previous binding.
            actionImage.setOnTouchListener(null)
            actionImage.setOnClickListener(NoOpClickListener(2))
            loadButton.setOnClickListener(NoOpClickListener(2))

            cardInfoView.visibility = View.VISIBLE
            lineView.visibility = View.GONE
            val ctx = context

            // Positions from orderedKeys.size + cards.size on are the header and new-card rows.
            if (position >= orderedKeys.size + cards.size) {
                // Only the last row of the list loses its divider.
                divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE

                // The header row shows only newCardView; all card parts and the divider are
                // hidden.
                if (position == orderedKeys.size + cards.size) {
                    numberText.visibility = View.GONE
                    secondNumberText.visibility = View.GONE
                    nameText.visibility = View.GONE
                    colorImage.visibility = View.GONE
                    actionImage.visibility = View.GONE
                    divider.visibility = View.GONE
                    newCardView.visibility = View.VISIBLE
                    lineView.visibility = View.GONE
                    loadButton.setOnClickListener(NoOpClickListener(2))
                    actionImage.setOnClickListener(NoOpClickListener(2))
                    loadButton.visibility = View.GONE
                    cardInfoView.visibility = View.GONE
                }
                else {
                    nameText.text = ctx.getString(R.string.add_card)
                    // With 3 keys and 2 physical cards, position 6 maps to newCards[6 - 3 - 2 - 1]
                    // = newCards[0]; a masking failure shows an empty number.
                    numberText.text = try { SecureSettings.formatMasked(newCards[position - orderedKeys.size - cards.size - 1].number, false) } catch (_: Exception) { "" }
                    colorImage.setImageResource(R.drawable.ic_card_add_active)
                    actionImage.setImageResource(R.drawable.arrow_btn_01)
                    // Only new-card rows get an IndexedClickListener carrying the position.
                    actionImage.setOnClickListener(IndexedClickListener(position, 2, this@CardListAdapter))
                    loadButton.setOnClickListener(NoOpClickListener(2))
                    setExpiry(newCards[position - orderedKeys.size - cards.size - 1].expdate, false)
                }
            }
            else {
                if (position >= orderedKeys.size) {
                    try {

                        // Physical cards are indexed from the end of the user set; an out-of-range
                        // index drops into the catch, leaving the reset defaults.
                        val vc = cards[position - orderedKeys.size]
                        actionImage.visibility = View.GONE

                        val virtualNumber = SecureSettings.formatMasked(vc.number, false)

                        numberText.text = virtualNumber
                        secondNumberText.text = virtualNumber

                        nameText.text = ctx.getString(R.string.physical_card_use)

                        // The profile's name replaces the default label only when it is non-empty;
                        // a missing profile keeps the default label.
                        try { profiles[vc.profile]?.let { conf ->
                            if (!conf.name.isNullOrEmpty()) nameText.text = conf.name else nameText.text = ctx.getString(R.string.physical_card_use) }
                        }
                        catch (_: Exception) { nameText.text = ctx.getString(R.string.physical_card_use) }

                        secondNumberText.visibility = View.GONE
                        nameText.visibility = View.VISIBLE
                        numberText.visibility = View.VISIBLE
                        colorImage.setImageDrawable(ShapeDrawables.createOvalDrawable(0))

                        try {

                            // Color chain: card profile id to profile, then its color id to a
                            // CardColor; any missing link gives the oval with 0.
                            val profile = profiles[vc.profile] ?: null
                            val color = colorMap[profile?.color?.id] ?: null

                            if (color != null) {

                                try {

                                    var hex = color.default

                                    // A stored value without a leading '#' gets one; a value that
                                    // still fails to parse falls back to the oval with 0.
                                    val parsedColor = Color.parseColor(if (!hex.startsWith("#")) "#$hex" else hex)
                                    val circle = ShapeDrawable(OvalShape()).apply {
                                        intrinsicHeight = 1
                                        intrinsicWidth = 1
                                        paint.color = parsedColor
                                    }
                                    colorImage.setImageDrawable(circle)
                                } catch (_: Exception) {
                                    AppLogger.log(DeviceUtils.logger, "PCardDetailsBottom", "set default color error")
                                    colorImage.setImageDrawable(ShapeDrawables.createOvalDrawable(0))
                                }

                            }
                            else colorImage.setImageDrawable(ShapeDrawables.createOvalDrawable(0))
                        }
                        catch (_: Exception) { colorImage.setImageDrawable(ShapeDrawables.createOvalDrawable(0)) }

                        // Physical cards are always drawn activated.
                        applyActivation(true)

                        setExpiry(vc.expdate, true)

                        loadButton.setOnClickListener(NoOpClickListener(2))

                    }
                    catch (_: Exception) {}

                    // The last physical row gets an invisible divider so it keeps its space before
                    // the header.
                    divider.visibility = if (position == orderedKeys.size + cards.size - 1) View.INVISIBLE else View.VISIBLE

                }
                else {

                    try {

                        actionImage.setImageResource(R.drawable.ic_activate_card_bg)

                        // User-set rows are looked up by key in every map; a missing entry just
                        // leaves that value null.
                        val infoKey = orderedKeys[position]
                        val cardInfo = details[infoKey]

                        val visualInfo = visualInfos[infoKey]
                        val card = cardItems[infoKey]

                        val virtualNumber = SecureSettings.formatMasked(card?.number, false)

                        // Profile name through profileIds and profiles, defaulting to the
                        // physical-card label when either is missing or the name is empty.
                        var profileName = try { profiles[profileIds[orderedKeys[position]]]?.let { conf ->
                            if (!conf.name.isNullOrEmpty()) conf.name else ctx.getString(R.string.physical_card_use) } ?: ctx.getString(R.string.physical_card_use) }
                        catch (_: Exception) { ctx.getString(R.string.physical_card_use) }

                        // Without a masked number the number line shows the profile name.
                        numberText.text = if (!virtualNumber.isNullOrEmpty()) virtualNumber else profileName
                        secondNumberText.text = if (!virtualNumber.isNullOrEmpty()) virtualNumber else (if ((statusCodes[infoKey] ?: -1) < 1) ctx.getString(R.string.no_balance_available_warehouse) else ctx.getString(R.string.not_activated_warehouse))

                        nameText.text = if (visualInfos[infoKey]?.name?.isEmpty() == true || visualInfos[infoKey]?.name == null) profileName
                        else visualInfos[infoKey]?.name ?: profileName

                        // With no visual name, the label follows the status: 0 shows the warehouse
                        // no-balance text, 1 or 2 show the warehouse not-activated text when there
                        // is no number and otherwise the warehouse no-balance text, -2 and 3 show
                        // the no-balance text, and any other status shows the profile name.
                        nameText.text = if (visualInfos[infoKey]?.name?.isEmpty() == true || visualInfos[infoKey]?.name == null) {  val status = statusCodes[infoKey] ?: -1
                            when (status) {
                                0 -> ctx.getString(R.string.no_balance_available_warehouse)
                                1, 2 -> if (card?.number.isNullOrEmpty()) ctx.getString(R.string.not_activated_warehouse) else ctx.getString(R.string.no_balance_available_warehouse)
                                -2 -> ctx.getString(R.string.no_balance_available)
                                3 -> ctx.getString(R.string.no_balance_available)
                                else -> profileName
                            }
                        }
                                else visualInfos[infoKey]?.name ?: profileName

                        secondNumberText.visibility = View.GONE
                        nameText.visibility = View.VISIBLE
                        numberText.visibility = View.VISIBLE
                        actionImage.alpha = 1f
                        actionImage.visibility = View.VISIBLE

                        // A single key leaves the action image invisible but still taking space;
                        // canDragItem also refuses that case.
                        if (orderedKeys.count() <= 1) actionImage.visibility = View.INVISIBLE
                        else {

                            actionImage.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.ic_activate_card_bg)!!)

                            // The touch listener receives both the adapter and this holder, and
                            // its click listener stays neutral.
                            actionImage.setOnTouchListener(TouchActionListener(2, this@CardListAdapter, this))
                            actionImage.setOnClickListener(NoOpClickListener(2))
                        }

                        try {

                            // Same color chain as the physical rows, but every fallback uses the
                            // visual info color instead of 0.
                            val profile = profiles[profileIds[infoKey]] ?: null
                            val color = colorMap[profile?.color?.id] ?: null

                            if (color != null) {

                                try {

                                    var hex = color.default

                                    val parsedColor = Color.parseColor(if (!hex.startsWith("#")) "#$hex" else hex)
                                    val circle = ShapeDrawable(OvalShape()).apply {
                                        intrinsicHeight = 1
                                        intrinsicWidth = 1
                                        paint.color = parsedColor
                                    }
                                    colorImage.setImageDrawable(circle)
                                } catch (_: Exception) {
                                    AppLogger.log(DeviceUtils.logger, "PCardDetailsBottom", "set default color error")
                                    colorImage.setImageDrawable(ShapeDrawables.createOvalDrawable(visualInfo?.color))
                                }

                            }
                            else colorImage.setImageDrawable(ShapeDrawables.createOvalDrawable(visualInfo?.color))
                        }
                        catch (_: Exception) { colorImage.setImageDrawable(ShapeDrawables.createOvalDrawable(visualInfo?.color))  }

                        AppLogger.log(DeviceUtils.logger, "PCardDetailsBottom", "set not default color")

                        val alterActivation = activatedMap[infoKey]

                        // The row is drawn deactivated only when all of these hold: it is not
                        // marked activated, it has a number, its status is 200 and it is not
                        // expired; e.g. status 200 with loadedFlags false and no activatedMap
                        // entry gives false.
                        val isActivate = !(alterActivation != true && !virtualNumber.isNullOrEmpty() && statusCodes[infoKey] == 200 && loadedFlags[infoKey] != true)

                        applyActivation(isActivate)

                        if (!virtualNumber.isNullOrEmpty()) {

                            // An empty detail date falls back to the card item's date, and so does
                            // a detail date that setDetailExpiry rejects.
                            if (cardInfo?.expdate.isNullOrEmpty()) {
                                var date = cardItems[infoKey]?.expdate
                                setExpiry(date, true)
                            }
                            else {

                                try { setDetailExpiry(cardInfo!!.expdate) }
                                catch (e: Exception) { setExpiry(cardItems[infoKey]?.expdate, true) }
                            }
                        }

                        // The load button gets the masked number and the key.
                        loadButton.setOnClickListener(ActionClickListener(virtualNumber, this@CardListAdapter, infoKey))

                        // The last user-set row loses its divider only when no physical cards
                        // follow.
                        divider.visibility = if (cards.isEmpty() && position == orderedKeys.size - 1) View.INVISIBLE else View.VISIBLE
                    }
                    catch (_: Exception) {}
                }

            }
        }
    }

    /**
     * Only user-set positions can move: any index past orderedKeys throws in swap, nothing is
     * notified and false is returned.
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {

        try {
            // Swaps the two keys in place, so after the move the visible order and orderedKeys
            // agree without reloading preferences.
            Collections.swap(orderedKeys, fromPosition, toPosition)
            notifyItemMoved(fromPosition, toPosition)
            // Indices are rebuilt from the swapped list, so allIndices follows each key to its new
            // position.
            rebuildIndices(orderedKeys)
        }
        catch (_: Exception) {
            return false
        }

        try {
            // The order passed on skips keys starting with "activate_", and it is not written back
            // to preferences here.
            val keysOnly = orderedKeys.filter { !it.startsWith("activate_") }
            orderListener?.invoke(ArrayList(keysOnly))

        } catch (_: Exception) {}


        return true
    }
}
