/*
 * Shows virtual transport cards in a RecyclerView, one row per string key in itemList. Each key
 * takes one of three looks: "new" shows the add tile, "activate_<number>" is built from a
 * CardListItem in cardList, and any other key is read from the per-key maps. Those keys use the
 * personalized section when cardDetails or cardImages has an entry for the key, and the plain
 * section otherwise. loadItems (run from init) and updateData build the key list from
 * region-scoped SharedPreferences, then read a status code and a stale flag for every key from the
 * same preferences. updateData swaps in all maps at once and rebinds only when something differs,
 * then fires onDataChanged.
 */
package app.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.common.StringLists
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.HexCodec
import app.settings.SecureSettings
import app.util.AndroidUtils

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/**
 * newCardHidden keeps the "new" tile out of the list, initialItems seeds cardList, and
 * useSavedSelection selects which stored list supplies the keys; in bindHolder it also forces the
 * pin and info icons of non-activation rows to INVISIBLE.
 */
class VirtualCardAdapter(
    val context: Context,
    val newCardHidden: Boolean,
    val initialItems: List<CardListItem>?,
    val useSavedSelection: Boolean
) : RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Activation rows pass the raw card.number, while the other rows pass the value from
     * SecureSettings.formatDefault, hence the nullable parameter.
     */
    var onCardClick: ((String?) -> Unit)? = null
    var onCardLongClick: ((String) -> Unit)? = null
    var onAddClick: ((String) -> Unit)? = null
    var onSettingsClick: ((String) -> Unit)? = null

    // The callbacks the virtual-card panel (TransportCardChildFragment) also hands this adapter;
    // no page of this adapter's version has the views that fire them.
    var onActivateClick: ((String) -> Unit)? = null
    var onRemoveClick: ((String) -> Unit)? = null
    var onRenameClick: ((String) -> Unit)? = null
    var onBlePayClick: ((String) -> Unit)? = null
    var onTicketsClick: ((String) -> Unit)? = null

    /**
     * visualInfos, cardItems, activatedMap, cardDetails, cardImages and profileIds are keyed by
     * the same strings as itemList, so a key missing from a map simply skips that map's data in
     * bindHolder.
     */
    var visualInfos: HashMap<String, VirtualCardVisualInfo> = HashMap()
    var cardItems: HashMap<String, CardListItem> = HashMap()
    /**
     * A true entry hides the pin icon and makes setProgressVisible receive true; an absent entry
     * counts as false.
     */
    var activatedMap: HashMap<String, Boolean> = HashMap()
    /**
     * A key with an entry here or in cardImages is drawn with the personalized bottomCard section
     * instead of rightCard.
     */
    var cardDetails: HashMap<String, PCardInfoDetail> = HashMap()
    var cardImages: HashMap<String, String> = HashMap()
    /**
     * Color lookup chains key → profileIds → profilesById → profile.color.id → colorsById; a break
     * anywhere falls back to the virtual_card_colors array.
     */
    var colorsById: HashMap<Int, CardColor> = HashMap()
    var profilesById: HashMap<Int, CardProfile> = HashMap()
    var profileIds: HashMap<String, Int> = HashMap()
    /**
     * Assigned by loadItems from init, so it is set before the RecyclerView can call getItemCount.
     */
    lateinit var itemList: List<String>
    /**
     * Holds the status code for each key as returned by loadStatuses; only the value 200 lets the
     * pin show.
     */
    var statusCodes: HashMap<String, Int> = HashMap()
    /**
     * Holds the stale flags from loadStaleFlags; a true value hides the pin, and an absent key is
     * treated as not stale.
     */
    var verifiedMap: HashMap<String, Boolean> = HashMap()
    /**
     * Starts true, so the first loadItems may add "new"; only updateData changes it.
     */
    var allowNewCard: Boolean = true
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this line has run
     * before loadItems reads cardList from init.
     */
    var cardList: List<CardListItem> = initialItems ?: emptyList()
    var onCardSelected: ((String) -> Unit)? = null
    /**
     * Invoked only at the end of updateData, after notifyDataSetChanged, and never on its early
     * return.
     */
    var onDataChanged: ((Unit) -> Unit)? = null

    /**
     * This block must stay below the field declarations; moved above them, loadItems would read
     * cardList, allowNewCard and the maps before they are assigned.
     */
    init {
        loadItems()
    }

    /**
     * Fills itemList, statusCodes and verifiedMap, but touches none of the display maps, so it can
     * run in init while those maps are still empty.
     */
    fun loadItems() {
        if (useSavedSelection) {
            // The preferences file name depends on region group and region id, so each region
            // keeps its own lists, statuses and timestamps; loadStatuses and isStatusStale open
            // the same file.
            val sp = App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId),
                Context.MODE_PRIVATE
            )
            // A missing entry yields the default "" and is handed to StringLists.parse as is.
            val savedOrder = sp.getString("virtual-card-selected", "")!!
            itemList = StringLists.parse(savedOrder)
            // Statuses and stale flags are read for every key, including "activate_" keys and
            // "new".
            statusCodes = loadStatuses(itemList)
            verifiedMap = loadStaleFlags(itemList)
        } else {
            val sharedPrefs = App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId),
                Context.MODE_PRIVATE
            )
            val userSetString = sharedPrefs.getString("virtual-card-user-set", null)
            // The stored user set is split on "|", so "a|b" gives the keys "a" and "b", and an
            // empty segment between two bars becomes an empty key.
            val userSetList = ArrayList(if (userSetString != null) userSetString.split("|") else emptyList())
            // Logs the user set before the activation keys and "new" are appended.
            DeviceUtils.logger.log("CARD LIST", userSetList.joinToString("|"))
            val allCards = cardList
            // Unlike updateData, no card is filtered out here: every card in cardList gets an
            // activation key, even if its number is already covered by another key. With the user
            // set "a|b" and cards 111 and 222, the list becomes a, b, activate_111, activate_222.
            userSetList.addAll(allCards.map { "activate_${it.number}" })
            // "new" is added last and only when all three checks pass; in the example above the
            // final list is a, b, activate_111, activate_222, new.
            if (FeatureFlags.isAddCardEnabled() && !newCardHidden && allowNewCard) {
                userSetList.add("new")
            }
            itemList = userSetList
            statusCodes = loadStatuses(itemList)
            verifiedMap = loadStaleFlags(itemList)
        }
    }

    /**
     * getItemViewType is not overridden, so every row inflates the same item_card layout, and
     * bindHolder decides which sections show by setting visibility.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
        return ItemViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindHolder(holder, position)
    }

    /**
     * Holders are recycled, so every branch sets the visibility of the sections it relies on;
     * views that a branch leaves alone keep whatever the holder's previous row set.
     */
    fun bindHolder(holder: ItemViewHolder, position: Int) {
        // A fresh CardTouchListener is attached on every bind, replacing the one from the holder's
        // previous row.
        holder.favoriteIcon.setOnTouchListener(CardTouchListener())

        holder.bottomCard.setOnTouchListener(CardTouchListener())
        // The "new" tile only toggles the three sections and returns through the end of the
        // method, without touching titles, colors or click listeners.
        if (itemList[position] == "new") {
            holder.rightCard.visibility = View.GONE
            holder.actionCard.visibility = View.VISIBLE
            holder.bottomCard.visibility = View.GONE
        } else {
            // The steps up to the isActivation check reset shared defaults, such as logo, margins,
            // gray backgrounds, ornament and the generic title, which the branches below then
            // override.
            holder.iconView.visibility = View.VISIBLE

            // The logo drawable, its width percent and its biases come from named SecureSettings
            // entries; the same values are applied to extraIcon in the personalized section.
            holder.iconView.setImageResource(SecureSettings.getDrawableId("logo_virtcard"))
            (holder.iconView.layoutParams as ConstraintLayout.LayoutParams).apply {
                matchConstraintPercentWidth = SecureSettings.getDimensionFloat("virtualCardLogoWidthPercent")
                verticalBias = SecureSettings.getDimensionFloat("virtualCardLogoVerticalBias")
                horizontalBias = SecureSettings.getDimensionFloat("virtualCardLogoHorizontalBias")
            }
            // Changing fields of the existing LayoutParams does not trigger a relayout by itself,
            // so requestLayout follows each such edit.
            holder.iconView.requestLayout()
            (holder.priceLabel.layoutParams as ConstraintLayout.LayoutParams).apply {
                verticalBias = SecureSettings.getDimensionFloat("virtualCardNumberVerticalBias")
                marginStart = SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin")
            }
            holder.priceLabel.requestLayout()

            // Both card backgrounds start light gray; the image paths below never set a
            // background, so on those paths this gray is what stays visible around the image.
            holder.persoCard.setCardBackgroundColor(Color.LTGRAY)
            holder.leftCard.setCardBackgroundColor(Color.LTGRAY)
            holder.statusIcon.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
            holder.titleView.text = context.getString(R.string.lbl_card_single)
            (holder.titleView.layoutParams as ConstraintLayout.LayoutParams).apply {
                marginStart = SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin")
            }
            holder.titleView.requestLayout()

            holder.extraIcon.setImageResource(SecureSettings.getDrawableId("logo_virtcard"))
            (holder.extraIcon.layoutParams as ConstraintLayout.LayoutParams).apply {
                matchConstraintPercentWidth = SecureSettings.getDimensionFloat("virtualCardLogoWidthPercent")
                verticalBias = SecureSettings.getDimensionFloat("virtualCardLogoVerticalBias")
                horizontalBias = SecureSettings.getDimensionFloat("virtualCardLogoHorizontalBias")
            }
            holder.extraIcon.requestLayout()

            (holder.ratingLabel.layoutParams as ConstraintLayout.LayoutParams).apply {
                verticalBias = SecureSettings.getDimensionFloat("virtualCardNumberVerticalBias")
                marginStart = SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin")
            }
            holder.ratingLabel.requestLayout()

            (holder.persoTitleView.layoutParams as ConstraintLayout.LayoutParams).apply {
                marginStart = SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin")
            }
            holder.persoTitleView.requestLayout()

            (holder.deleteIcon.layoutParams as ConstraintLayout.LayoutParams).apply {
                marginStart = SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin")
            }
            holder.deleteIcon.requestLayout()
            // An "activate_" key whose block below throws keeps isActivation true, so it also
            // skips the useSavedSelection step at the end of this method.
            val isActivation = itemList[position].startsWith("activate_")
            if (isActivation) {
                // On any failure the item is shown with the regular card layout below
                try {
                    // This matches the whole key, so only the card whose "activate_<number>" key
                    // equals the item is used. If nothing matches, first() throws and the item
                    // falls through to the regular layout.
                    val card = cardList.first { itemList[position] == "activate_${it.number}" }
                    holder.titleView.text = context.getString(R.string.lbl_card_single)
                    try {
                        // The profile name replaces the generic title only when it is non-empty; a
                        // missing profile or name keeps lbl_card_single.
                        val profile = profilesById[card.profile]
                        val profileName = profile?.name
                        if (!profileName.isNullOrEmpty()) {
                            holder.titleView.text = profile?.name
                        } else {
                            holder.titleView.text = context.getString(R.string.lbl_card_single)
                        }
                    } catch (e: Exception) {
                        holder.titleView.text = context.getString(R.string.lbl_card_single)
                    }
                    // The number shown is the formatted one, but the click listener below passes
                    // the raw card.number.
                    val formattedNumber = SecureSettings.formatDefault(card.number)
                    try {
                        val profile = profilesById[card.profile]
                        // A card without a profile or color id looks up colorsById with null, gets
                        // no CardColor, and takes the first entry of virtual_card_colors.
                        val cardColor = colorsById[profile?.color?.id]
                        if (cardColor != null) {
                            try {
                                val logoColor = cardColor.artwork
                                if (!logoColor.isNullOrEmpty()) {
                                    // artwork is read as a color when isHexColor accepts it and as
                                    // Base64 image data otherwise. "1A2B3C" becomes #1A2B3C, while
                                    // "abc" passes isHexColor but Color.parseColor accepts only
                                    // six or eight digits, so it throws and the default color is
                                    // used.
                                    if (isHexColor(logoColor)) {
                                        try {
                                            holder.leftCard.setCardBackgroundColor(
                                                Color.parseColor("#${cardColor.artwork}")
                                            )
                                        } catch (e: Exception) {
                                            holder.leftCard.setCardBackgroundColor(
                                                Color.parseColor("#${cardColor.default}")
                                            )
                                        }
                                    } else {
                                        // A decoded image goes into statusIcon in place of the
                                        // ornament, rounded with a zero radius, and leftCard keeps
                                        // the light gray set earlier.
                                        val decoded = HexCodec.decodeBase64(cardColor.artwork)
                                        if (decoded.isNotEmpty()) {
                                            try {
                                                val bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                                                holder.statusIcon.setImageDrawable(
                                                    BitmapDrawable(
                                                        context.resources,
                                                        DeviceUtils.toRoundedBitmap(bmp, DeviceUtils.dpToPx(0))
                                                    )
                                                )
                                                // INVISIBLE rather than GONE, so the logo stops
                                                // covering the image but its space in the constraint
                                                // layout is kept.
                                                holder.iconView.visibility = View.INVISIBLE
                                            } catch (e: Exception) {
                                                holder.leftCard.setCardBackgroundColor(
                                                    Color.parseColor("#${cardColor.default}")
                                                )
                                            }
                                        } else {
                                            holder.leftCard.setCardBackgroundColor(
                                                Color.parseColor("#${cardColor.default}")
                                            )
                                        }
                                    }
                                } else {
                                    holder.leftCard.setCardBackgroundColor(Color.parseColor("#${cardColor.default}"))
                                }
                            } catch (e: Exception) {
                                // Also catches a failure while parsing cardColor.default inside
                                // the inner handlers, since those throw out to this try.
                                holder.leftCard.setCardBackgroundColor(
                                    SecureSettings.getIntArrayByName("virtual_card_colors")[0]
                                )
                            }
                        } else {
                            holder.leftCard.setCardBackgroundColor(
                                SecureSettings.getIntArrayByName("virtual_card_colors")[0]
                            )
                        }
                    } catch (e: Exception) {
                        holder.leftCard.setCardBackgroundColor(
                            SecureSettings.getIntArrayByName("virtual_card_colors")[0]
                        )
                    }
                    // Activation rows always pass true here, while regular rows pass the negated
                    // pin condition.
                    holder.setProgressVisible(true)
                    holder.bindDate(card.expdate)
                    holder.priceLabel.text = formattedNumber
                    holder.actionCard.visibility = View.GONE
                    holder.bottomCard.visibility = View.GONE
                    // Only rightCard is shown for activation rows, and the return skips the
                    // map-based layout below.
                    holder.rightCard.visibility = View.VISIBLE
                    holder.headerPanel.setOnClickListener {
                        onCardClick?.invoke(card.number)
                    }
                    holder.pinIcon.visibility = View.GONE
                    return
                } catch (e: Exception) {
                }
            }
            // A personalized row needs only one of the two entries; a key with an image and no
            // detail still uses bottomCard.
            val detail = cardDetails[itemList[position]]
            val image = cardImages[itemList[position]]
            if (detail == null && image == null) {
                DeviceUtils.logger.log("PERSOINFO", "IS NOT PERSO")
                holder.bottomCard.visibility = View.GONE
                val visualInfo = visualInfos[itemList[position]]
                val nameLabel = visualInfo?.name
                val titleText = try {
                    val profileId = profileIds[itemList[position]]
                    val profile = profilesById[profileId]
                    if (!profile?.name.isNullOrEmpty()) profile?.name
                    else context.getString(R.string.lbl_card_single)
                } catch (e: Exception) {
                    context.getString(R.string.lbl_card_single)
                }
                // The title is chosen in this order: the visualInfo name if non-empty, then the
                // profile name, then lbl_card_single. With the name "Work" and profile "Student"
                // the title is "Work"; with an empty name it is "Student".
                holder.titleView.text = if (nameLabel.isNullOrEmpty()) titleText else nameLabel
                val item = cardItems[itemList[position]]
                val formattedNumber = SecureSettings.formatDefault(item?.number)
                // The ornament and logo are reset again because the color step below may replace
                // statusIcon with an image and hide iconView.
                holder.statusIcon.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
                holder.iconView.visibility = View.VISIBLE
                try {
                    val profileId = profileIds[itemList[position]]
                    val profile = profilesById[profileId]
                    val cardColor = colorsById[profile?.color?.id]
                    if (cardColor != null) {
                        try {
                            val logoColor = cardColor.artwork
                            if (!logoColor.isNullOrEmpty()) {
                                if (isHexColor(logoColor)) {
                                    try {
                                        holder.leftCard.setCardBackgroundColor(
                                            Color.parseColor("#${cardColor.artwork}")
                                        )
                                    } catch (e: Exception) {
                                        holder.leftCard.setCardBackgroundColor(
                                            Color.parseColor("#${cardColor.default}")
                                        )
                                    }
                                } else {
                                    val decoded = HexCodec.decodeBase64(cardColor.artwork)
                                    if (decoded.isNotEmpty()) {
                                        try {
                                            val bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                                            holder.statusIcon.setImageDrawable(
                                                BitmapDrawable(
                                                    context.resources,
                                                    DeviceUtils.toRoundedBitmap(bmp, DeviceUtils.dpToPx(0))
                                                )
                                            )
                                            holder.iconView.visibility = View.INVISIBLE
                                        } catch (e: Exception) {
                                            holder.leftCard.setCardBackgroundColor(
                                                Color.parseColor("#${cardColor.default}")
                                            )
                                        }
                                    } else {
                                        holder.leftCard.setCardBackgroundColor(
                                            Color.parseColor("#${cardColor.default}")
                                        )
                                    }
                                }
                            } else {
                                holder.leftCard.setCardBackgroundColor(Color.parseColor("#${cardColor.default}"))
                            }
                        } catch (e: Exception) {
                            // The fallback uses the visualInfo color index only when 0 < index <
                            // colors.size. With five colors, index 2 gives colors[2], while index
                            // 0, a negative index or 7 all give colors[0].
                            val lLeft = holder.leftCard
                            val visualInfo = visualInfos[itemList[position]]
                            val color = visualInfo?.color ?: 0
                            val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                            lLeft.setCardBackgroundColor(if (color > 0 && color < colors.size) colors[color] else colors[0])
                        }
                    } else {
                        val lLeft = holder.leftCard
                        val visualInfo = visualInfos[itemList[position]]
                        val color = visualInfo?.color ?: 0
                        val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                        lLeft.setCardBackgroundColor(if (color > 0 && color < colors.size) colors[color] else colors[0])
                    }
                } catch (e: Exception) {
                    val lLeft = holder.leftCard
                    val visualInfo = visualInfos[itemList[position]]
                    val color = visualInfo?.color ?: 0
                    val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                    lLeft.setCardBackgroundColor(if (color > 0 && color < colors.size) colors[color] else colors[0])
                }
                // show is true only when all four hold: the card is not activated, the formatted
                // number is non-empty, the status is 200 and the status is not stale. A key with
                // no stored status maps to 1 in loadStatuses, so show is false.
                val show = activatedMap[itemList[position]] != true &&
                        !formattedNumber.isNullOrEmpty() &&
                        statusCodes[itemList[position]] == 200 && verifiedMap[itemList[position]] != true
                holder.setProgressVisible(!show)
                holder.bindDate(cardItems[itemList[position]]?.expdate)
                // An empty or null formatted number shows the text_comma string instead.
                holder.priceLabel.text = formattedNumber?.takeIf { it.isNotEmpty() }
                    ?: context.getString(R.string.text_comma)
                holder.actionCard.visibility = View.GONE
                holder.rightCard.visibility = View.VISIBLE
                holder.headerPanel.setOnClickListener {
                    onCardClick?.invoke(formattedNumber)
                }
                // Uses the same four conditions as show, so the pin is visible exactly when
                // setProgressVisible received false.
                holder.pinIcon.visibility =
                    if (activatedMap[itemList[position]] != true &&
                        !formattedNumber.isNullOrEmpty() &&
                        statusCodes[itemList[position]] == 200 && verifiedMap[itemList[position]] != true
                    ) View.VISIBLE else View.GONE
            } else {
                DeviceUtils.logger.log("PERSOINFO", "IS PERSO")
                // The personalized section replaces rightCard with bottomCard and fills the perso
                // views; the plain section's title, number and click listener are left untouched.
                holder.rightCard.visibility = View.GONE
                holder.bottomCard.visibility = View.VISIBLE
                val visualInfo = visualInfos[itemList[position]]
                val nameLabel = visualInfo?.name
                val titleText = try {
                    val profileId = profileIds[itemList[position]]
                    val profile = profilesById[profileId]
                    if (!profile?.name.isNullOrEmpty()) profile?.name
                    else context.getString(R.string.lbl_card_single)
                } catch (e: Exception) {
                    context.getString(R.string.lbl_card_single)
                }
                DeviceUtils.logger.log("PERSOINFO", "SET TITLE")
                // Title precedence is the same as in the plain branch: the visualInfo name, then
                // the profile name, then lbl_card_single.
                holder.persoTitleView.text = if (nameLabel.isNullOrEmpty()) titleText else nameLabel
                holder.favoriteIcon.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
                DeviceUtils.logger.log("PERSOINFO", "SET COLOR")
                val item = cardItems[itemList[position]]
                val formattedNumber = SecureSettings.formatDefault(item?.number)
                DeviceUtils.logger.log("PERSOINFO", "SET NUMBER")
                holder.ratingLabel.text = formattedNumber
                holder.persoHeaderPanel.setOnClickListener {
                    onCardClick?.invoke(formattedNumber)
                }
                DeviceUtils.logger.log("PERSOINFO", "SET IMAGE")
                holder.deleteIcon.visibility = View.VISIBLE
                // The cardImages string is Base64-decoded; a decoding failure becomes null, which
                // hides deleteIcon below.
                val imageBytes = image?.let { string ->
                    try {
                        HexCodec.decodeBase64(string)
                    } catch (e: Exception) {
                        null
                    }
                }
                if (imageBytes != null && imageBytes.isNotEmpty()) {
                    try {
                        // The card's picture is drawn in deleteIcon, rounded with a 15 dp radius;
                        // any failure hides deleteIcon instead.
                        val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                        holder.deleteIcon.setImageBitmap(
                            DeviceUtils.toRoundedBitmap(bmp, DeviceUtils.dpToPx(15))
                        )
                    } catch (e: Exception) {
                        holder.deleteIcon.visibility = View.GONE
                    }
                } else {
                    holder.deleteIcon.visibility = View.GONE
                }
                val show = activatedMap[itemList[position]] != true &&
                        !formattedNumber.isNullOrEmpty() &&
                        statusCodes[itemList[position]] == 200 && verifiedMap[itemList[position]] != true
                holder.setProgressVisible(!show)
                holder.bindDate(cardItems[itemList[position]]?.expdate)
                holder.actionCard.visibility = View.GONE
                holder.bottomCard.visibility = View.VISIBLE
                holder.rightCard.visibility = View.GONE
                // The three text labels get 10 dp of start padding only while the picture is shown
                // beside them, and none when it is hidden.
                if (holder.deleteIcon.visibility == View.GONE) {
                    holder.dateLabel.setPadding(0, 0, 0, 0)
                    holder.countLabel.setPadding(0, 0, 0, 0)
                    holder.statusLabel.setPadding(0, 0, 0, 0)
                } else {
                    holder.dateLabel.setPadding(DeviceUtils.dpToPx(10), 0, 0, 0)
                    holder.countLabel.setPadding(DeviceUtils.dpToPx(10), 0, 0, 0)
                    holder.statusLabel.setPadding(DeviceUtils.dpToPx(10), 0, 0, 0)
                }
                // The detail's expdate, when non-empty, is bound with true; otherwise the
                // cardItems expdate is bound with false.
                if (!detail?.expdate.isNullOrEmpty()) {
                    holder.bindTime(detail?.expdate, true)
                } else {
                    holder.bindTime(cardItems[itemList[position]]?.expdate, false)
                }
                // Each label takes the value of the first field with the matching label:
                // "name_first" goes to dateLabel, "name_middle" to countLabel and "name_last" to
                // statusLabel. A missing, empty or null value hides its label.
                val date = detail?.fields?.firstOrNull { it.label == "name_first" }?.value
                val count = detail?.fields?.firstOrNull { it.label == "name_middle" }?.value
                val status = detail?.fields?.firstOrNull { it.label == "name_last" }?.value
                if (!date.isNullOrEmpty()) {
                    holder.dateLabel.visibility = View.VISIBLE
                    holder.dateLabel.text = date
                } else {
                    holder.dateLabel.visibility = View.GONE
                }
                if (!count.isNullOrEmpty()) {
                    holder.countLabel.visibility = View.VISIBLE
                    holder.countLabel.text = count
                } else {
                    holder.countLabel.visibility = View.GONE
                }
                if (!status.isNullOrEmpty()) {
                    holder.statusLabel.visibility = View.VISIBLE
                    holder.statusLabel.text = status
                } else {
                    holder.statusLabel.visibility = View.GONE
                }
                // The logo in extraIcon shows only when the picture and all three labels are
                // hidden; otherwise it is made INVISIBLE, which keeps its space.
                if (holder.deleteIcon.visibility != View.GONE ||
                    holder.dateLabel.visibility != View.GONE ||
                    holder.countLabel.visibility != View.GONE ||
                    holder.statusLabel.visibility != View.GONE
                ) {
                    holder.extraIcon.visibility = View.INVISIBLE
                } else {
                    holder.extraIcon.visibility = View.VISIBLE
                }
                // Uses the same color resolution as the plain branch, but targets persoCard and
                // favoriteIcon; a decoded artwork image also hides extraIcon, even if the step
                // above showed it.
                try {
                    val profileId = profileIds[itemList[position]]
                    val profile = profilesById[profileId]
                    val cardColor = colorsById[profile?.color?.id]
                    if (cardColor != null) {
                        try {
                            val logoColor = cardColor.artwork
                            if (!logoColor.isNullOrEmpty()) {
                                if (isHexColor(logoColor)) {
                                    try {
                                        holder.persoCard.setCardBackgroundColor(
                                            Color.parseColor("#${cardColor.artwork}")
                                        )
                                    } catch (e: Exception) {
                                        holder.persoCard.setCardBackgroundColor(
                                            Color.parseColor("#${cardColor.default}")
                                        )
                                    }
                                } else {
                                    val decoded = HexCodec.decodeBase64(cardColor.artwork)
                                    if (decoded.isNotEmpty()) {
                                        try {
                                            val bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                                            holder.favoriteIcon.setImageDrawable(
                                                BitmapDrawable(
                                                    context.resources,
                                                    DeviceUtils.toRoundedBitmap(bmp, DeviceUtils.dpToPx(0))
                                                )
                                            )
                                            holder.extraIcon.visibility = View.INVISIBLE
                                        } catch (e: Exception) {
                                            holder.persoCard.setCardBackgroundColor(
                                                Color.parseColor("#${cardColor.default}")
                                            )
                                        }
                                    } else {
                                        holder.persoCard.setCardBackgroundColor(
                                            Color.parseColor("#${cardColor.default}")
                                        )
                                    }
                                }
                            } else {
                                holder.persoCard.setCardBackgroundColor(Color.parseColor("#${cardColor.default}"))
                            }
                        } catch (e: Exception) {
                            val lPerso = holder.persoCard
                            val visualInfo = visualInfos[itemList[position]]
                            val color = visualInfo?.color ?: 0
                            val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                            lPerso.setCardBackgroundColor(if (color > 0 && color < colors.size) colors[color] else colors[0])
                        }
                    } else {
                        val lPerso = holder.persoCard
                        val visualInfo = visualInfos[itemList[position]]
                        val color = visualInfo?.color ?: 0
                        val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                        lPerso.setCardBackgroundColor(if (color > 0 && color < colors.size) colors[color] else colors[0])
                    }
                } catch (e: Exception) {
                    val lPerso = holder.persoCard
                    val visualInfo = visualInfos[itemList[position]]
                    val color = visualInfo?.color ?: 0
                    val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                    lPerso.setCardBackgroundColor(if (color > 0 && color < colors.size) colors[color] else colors[0])
                }
                holder.persoPinIcon.visibility =
                    if (activatedMap[itemList[position]] != true &&
                        !formattedNumber.isNullOrEmpty() &&
                        statusCodes[itemList[position]] == 200 && verifiedMap[itemList[position]] != true
                    ) View.VISIBLE else View.GONE
                // The info icon needs the pin to be visible and the detail to carry at least one
                // field, so a row that has only an image never shows it.
                holder.persoInfoIcon.visibility =
                    if (holder.persoPinIcon.visibility != View.VISIBLE || detail == null || detail.fields.isNullOrEmpty()) View.GONE
                    else View.VISIBLE
                // Personalized rows react to clicks on both persoHeaderPanel and persoCard, and
                // both pass the formatted number.
                holder.persoCard.setOnClickListener {
                    onCardClick?.invoke(formattedNumber)
                }
            }
            // With useSavedSelection, the pin and info icons are made INVISIBLE after all the
            // visibility decided above, so they never show but still take up space.
            if (!isActivation) {
                try {
                    if (useSavedSelection) {
                        holder.persoPinIcon.visibility = View.INVISIBLE
                        holder.persoInfoIcon.visibility = View.INVISIBLE
                        holder.pinIcon.visibility = View.INVISIBLE
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Counts every key, including "new" and "activate_" keys.
        return itemList.size
    }

    /**
     * A key whose check throws is left out of the result, and bindHolder then treats it as not
     * stale.
     */
    fun loadStaleFlags(items: List<String>): HashMap<String, Boolean> {
        val result = HashMap<String, Boolean>()
        for (number in items) {
            try {
                result[number] = isStatusStale(number)
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Each key's status lives under "virtual-card-status-" plus the SHA-256 digest string of its
     * UTF-8 bytes. A stored 200 stays 200, while a missing entry (-1) or 0 becomes 1. A key whose
     * lookup throws is left out, so its pin never shows.
     */
    fun loadStatuses(items: List<String>): HashMap<String, Int> {
        val result = HashMap<String, Int>()
        for (number in items) {
            try {
                val hashed = AndroidUtils.digestToString("SHA-256", HexCodec.toUtf8Bytes(number), "SC", "digest(...)")
                // The preferences are fetched again for every key in the loop.
                val sp = App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId),
                    Context.MODE_PRIVATE
                )
                var code = sp.getInt("virtual-card-status-$hashed", -1)
                if (code == -1 || code == 0) code = 1
                result[number] = code
            } catch (e: Exception) {
            }
        }
        return result
    }

    // A saved status is stale once 48 hours have passed since the start of the day it was saved
    fun isStatusStale(vid: String): Boolean {
        // Uses the same digest as loadStatuses, so the status and its timestamp for one key share
        // the same suffix.
        val entry = AndroidUtils.digestToString("SHA-256", HexCodec.toUtf8Bytes(vid), "SC", "digest(...)")
        val sp = App.appContext.getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId),
            Context.MODE_PRIVATE
        )
        // A missing timestamp reads as 0, which counts as not stale.
        val ms = sp.getLong("virtual-card-status-time-$entry", 0)
        return if (ms > 0) {
            val calSaved = Calendar.getInstance()
            calSaved.timeInMillis = ms
            // Time of day is cut to local midnight. A status saved at 23:00 becomes stale at 00:00
            // two days later, 25 hours after saving; one saved at 00:30 becomes stale 47.5 hours
            // after saving.
            calSaved[Calendar.HOUR_OF_DAY] = 0
            calSaved[Calendar.MINUTE] = 0
            calSaved[Calendar.SECOND] = 0
            calSaved[Calendar.MILLISECOND] = 0
            // Because of abs, a saved day that starts 48 hours or more after now also counts as
            // stale.
            kotlin.math.abs(System.currentTimeMillis() - calSaved.timeInMillis) >= TimeUnit.HOURS.toMillis(48)
        } else false
    }

    /**
     * The parameters shadow the fields of the same names, so inside this method cardList,
     * cardItems and allowNewCard refer to the new values, and the fields are reached through this.
     */
    fun updateData(
        newVisualInfo: HashMap<String, VirtualCardVisualInfo>,
        cardItems: HashMap<String, CardListItem>,
        activatedMap: HashMap<String, Boolean>,
        cardDetails: HashMap<String, PCardInfoDetail>,
        cardImages: HashMap<String, String>,
        colorsById: HashMap<Int, CardColor>,
        profilesById: HashMap<Int, CardProfile>,
        profileIds: HashMap<String, Int>,
        cardList: List<CardListItem>,
        allowNewCard: Boolean
    ) {
        // The key list, statuses and stale flags are rebuilt from preferences before the
        // comparison, so a changed stored status or user set alone is enough to cause a rebind.
        val updatedList: List<String>
        val updatedStatusCodes = HashMap<String, Int>()
        val updatedVerifiedMap = HashMap<String, Boolean>()
        if (useSavedSelection) {
            val sp = App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId),
                Context.MODE_PRIVATE
            )
            val savedOrder = sp.getString("virtual-card-selected", "")!!
            val list = StringLists.parse(savedOrder)
            updatedList = list
            updatedStatusCodes.putAll(loadStatuses(list))
            updatedVerifiedMap.putAll(loadStaleFlags(list))
        } else {
            val sharedPrefs = App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId),
                Context.MODE_PRIVATE
            )
            val userSetString = sharedPrefs.getString("virtual-card-user-set", null)
            val userSetList = ArrayList(if (userSetString != null) userSetString.split("|") else emptyList())
            val allCards = cardList
            // Unlike loadItems, a card gets an activation key only when no value in the new
            // cardItems has its number. If cardItems holds card 111 and cardList has 111 and 222,
            // only activate_222 is added.
            val unusedCards = allCards.filter { card ->
                cardItems.values.firstOrNull { it.number == card.number } == null
            }
            userSetList.addAll(unusedCards.map { "activate_${it.number}" })
            // Reads the new allowNewCard parameter, so a change to it shows up in the rebuilt list
            // before the field is updated.
            if (FeatureFlags.isAddCardEnabled() && !newCardHidden && allowNewCard) {
                userSetList.add("new")
            }
            updatedList = userSetList
            updatedStatusCodes.putAll(loadStatuses(updatedList))
            updatedVerifiedMap.putAll(loadStaleFlags(updatedList))
        }
        // Maps and cardList are compared by content. A new card list with equal content, with
        // everything else equal, returns early. On that return nothing is assigned,
        // notifyDataSetChanged is not called and onDataChanged does not fire.
        if (newVisualInfo == this.visualInfos &&
            cardItems == this.cardItems &&
            updatedList == itemList &&
            updatedStatusCodes == statusCodes &&
            updatedVerifiedMap == verifiedMap &&
            this.activatedMap == activatedMap &&
            cardDetails == this.cardDetails &&
            cardImages == this.cardImages &&
            cardList == this.cardList &&
            colorsById == this.colorsById &&
            profilesById == this.profilesById &&
            profileIds == this.profileIds &&
            this.allowNewCard == allowNewCard
        ) {
            return
        }
        // The fields keep references to the caller's maps and list. A caller that later changes
        // one of those same objects and passes it again gets an equal comparison and no rebind, so
        // a change needs new instances.
        this.visualInfos = newVisualInfo
        this.cardItems = cardItems
        this.cardDetails = cardDetails
        this.cardImages = cardImages
        this.profileIds = profileIds
        this.colorsById = colorsById
        this.profilesById = profilesById
        this.itemList = updatedList
        this.statusCodes = updatedStatusCodes
        this.allowNewCard = allowNewCard
        this.cardList = cardList
        this.verifiedMap = updatedVerifiedMap
        this.activatedMap = activatedMap
        // Every row is rebound, since the change is not narrowed to particular positions.
        notifyDataSetChanged()
        onDataChanged?.invoke(Unit)
    }


    /**
     * A position outside itemList throws IndexOutOfBoundsException, which is caught and reported
     * as "new": with five items, position 5 returns "new".
     */
    fun getItem(position: Int): String {
        return try {
            itemList[position]
        } catch (e: Exception) {
            "new"
        }
    }

    companion object {
        /**
         * Accepts exactly three or six hex digits with no leading "#": "FFF" and "1a2B3c" match,
         * while "FFFF" and "#FFF" do not. A null input throws at the non-null assertion, so
         * callers check isNullOrEmpty first.
         */
        fun isHexColor(input: String?): Boolean {
            // The escaped dollar sign keeps the regex's end anchor, so trailing characters make
            // the match fail.
            val hexColorPattern = "^(?:[0-9a-fA-F]{3}){1,2}\$"
            // The pattern is compiled again on every call.
            return Pattern.compile(hexColorPattern).matcher(input!!).matches()
        }
    }
}
