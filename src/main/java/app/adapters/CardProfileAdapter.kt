/*
 * Shows virtual card profiles as tiles and styles each tile from its CardColor. Binding first
 * paints every holder with the banner look (advert image, banner text colour and logo, layout
 * biases from SecureSettings). Then, when colorsById has an entry for the card's colour id, it
 * replaces that look with a plain colour or a decoded artwork image. Exceptions inside the colour
 * step send the tile back to the banner look.
 */
package app.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.HexCodec
import app.settings.SecureSettings
import app.util.AndroidUtils
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile

class CardProfileAdapter(
    val context: Context,
    val cards: List<CardProfile>
) : RecyclerView.Adapter<CardHolder>() {

    // ---- Колбэк ----
    var onCardClick: ((Int) -> Unit)? = null

    // ---- Цвета и карты по CardColor ----
    var colorsById: HashMap<Int?, CardColor> = hashMapOf()
    /**
     * Captured once, from the first holder created, before any card colour has been applied to it.
     */
    private var defaultCardBackground: ColorStateList? = null
    /**
     * Defaults to the whole cards list; item count and binding read only this list, so replacing
     * it changes what is shown.
     */
    var    visibleCards: List<CardProfile> = cards
    val items get() = visibleCards

    // ---- RecyclerView.Adapter ----
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val v = AndroidUtils.inflate(parent, "parent", R.layout.item_layout_advcard, parent, false)
        val holder = CardHolder(v)
        if (defaultCardBackground == null) defaultCardBackground = holder.cardView.cardBackgroundColor
        return holder
    }

    override fun getItemCount(): Int = visibleCards.size

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val showTab      =   SecureSettings.getDrawableId("img_adv_card")
        val bannerColorRes = SecureSettings.getVirtualCardBannerColor()
        val logoRes =        SecureSettings.getDrawableId("logo_virtcard_banner")

        holder.imageView.setImageResource(showTab)
        // Applied first because a recycled holder may still show the background of the card it was
        // last bound to.
        defaultCardBackground?.let { holder.cardView.setCardBackgroundColor(it) }
        holder.textView.setTextColor(context.resources.getColor(bannerColorRes,null))
        holder.iconView.setImageResource(logoRes)
        holder.iconView.visibility = View.VISIBLE


        var textParams      = holder.textView.layoutParams as ConstraintLayout.LayoutParams
        // Text and logo positions come from named dimensions in SecureSettings; requestLayout
        // makes the changed params take effect.
        textParams.verticalBias = SecureSettings.getDimen("virtualCardTextBottomDialogVerticalBias", null)
        textParams = holder.textView.layoutParams as ConstraintLayout.LayoutParams
        textParams.marginStart = SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin")
        holder.textView.requestLayout()

        val iconParams                    = holder.iconView.layoutParams as ConstraintLayout.LayoutParams
             iconParams.matchConstraintPercentWidth = SecureSettings.getDimen("virtualCardLogoBottomDialogWidthPercent", null)
             iconParams.verticalBias      = SecureSettings.getDimen("virtualCardLogoBottomDialogVerticalBias", null)
             iconParams.horizontalBias    = SecureSettings.getDimen("virtualCardLogoBottomDialogHorizontalBias", null)
        holder.iconView.requestLayout()


        // A null name and an empty name both end up as the default title.
        val name =  visibleCards[position].name ?: context.getString(R.string.virtual_card_default_title)
        val checkedName = if(name.isEmpty()) context.getString(R.string.virtual_card_default_title) else name
        holder.textView.setText(checkedName)
        try {
            val card = visibleCards[position]

             //цвета для карт из списка
            val color = colorsById[card.color?.id]
            // The logged colour is null when the card has no colour or colorsById holds no entry
            // for its id.
            AppLogger.log(DeviceUtils,"ISSUE_COLOR", "position ${position} | color ${color}")
            if (color != null) {
                // With a colour record the tile switches to white text and the logo_virtcard logo
                // before the background is chosen.
                holder.textView.setTextColor(context.resources.getColor(R.color.white_color, null))
                holder.iconView.setImageResource(SecureSettings.getDrawableId("logo_virtcard"))
                try {
                    val    rawData : String? =color.getArtwork()
                    val cardView: CardView = holder.cardView
                    var bitmapBytes: ByteArray = ByteArray(0);
                    // No artwork: the background is the record's default hex colour under the
                    // ornament image.
                    if (rawData.isNullOrEmpty()) {
                        cardView.setCardBackgroundColor(Color.parseColor("#" + color.getDefault()))
                        holder.imageView.setImageResource(SecureSettings.getDrawableId("img_card_ornament"));
                        return
                    }
                    // Three or six hex digits count as a colour: "F0A" and "FF00AA" match, while
                    // "FF00A" or any text with other characters goes to the image branch.
                    val pattern = Regex("^(?:[0-9a-fA-F]{3}){1,2}$")
                    val validHexColor =pattern.matches(rawData)

                    if (validHexColor) {
                        try {
                            // Color.parseColor takes six or eight digits, so a six-digit artwork
                            // is applied here, while a three-digit one throws and the catch below
                            // uses the default colour.
                            cardView.setCardBackgroundColor(Color.parseColor("#" + color.getArtwork()))
                            holder.imageView.setImageResource(SecureSettings.getDrawableId("img_card_ornament"));
                            return;
                        } catch (e: Exception) {
                            // If the default colour also fails to parse, the exception leaves this
                            // catch and reaches the handler that restores the banner look.
                            cardView.setCardBackgroundColor(Color.parseColor("#" + color.getDefault()))
                            holder.imageView.setImageResource(SecureSettings.getDrawableId("img_card_ornament"));
                            return;
                        }
                    } else {
                        // Anything else is read as Base64 image data; an empty result keeps the
                        // advert image set earlier and only changes the background.
                        bitmapBytes = HexCodec.decodeBase64(color.getArtwork())
                        if (bitmapBytes.isEmpty()) {
                            cardView.setCardBackgroundColor(Color.parseColor("#" + color.getDefault()))
                            return
                        }
                    }
                    try {
                        // The decoded bitmap becomes the tile image with zero corner radius, and
                        // the logo is hidden because the artwork takes its place.
                        val bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
                        val radius = 0f // можно вынести
                        val roundedBitmap = DeviceUtils.toRoundedBitmap(bitmap, DeviceUtils.dpToPx(radius.toInt()))
                        holder.imageView.setImageDrawable(BitmapDrawable(context.resources, roundedBitmap))
                        holder.iconView.visibility = View.INVISIBLE
                        return
                    } catch (e: Exception) {
                        cardView.setCardBackgroundColor(Color.parseColor("#" + color.getDefault()))
                        return
                    }
                }  catch (e: Exception) {
                    try {
                        holder.imageView.setImageResource(SecureSettings.getDrawableId("img_adv_card"));
                        holder.textView.setTextColor(context.resources.getColor(SecureSettings.getVirtualCardBannerColor(), null))
                        holder.iconView.setImageResource(SecureSettings.getDrawableId("logo_virtcard_banner"))
                        return
                    } catch (e: Exception) {
                        holder.imageView.setImageResource(SecureSettings.getDrawableId("img_adv_card"));
                        holder.textView.setTextColor(context.resources.getColor(SecureSettings.getVirtualCardBannerColor(), null))
                        holder.iconView.setImageResource(SecureSettings.getDrawableId("logo_virtcard_banner"))
                    }

                }
            } else {
                holder.imageView.setImageResource(SecureSettings.getDrawableId("img_adv_card"));
                holder.textView.setTextColor(context.resources.getColor(SecureSettings.getVirtualCardBannerColor(), null))
                holder.iconView.setImageResource(SecureSettings.getDrawableId("logo_virtcard_banner"))
            }
        }catch (e: Exception) {
            holder.imageView.setImageResource(SecureSettings.getDrawableId("img_adv_card"));
            holder.textView.setTextColor(context.resources.getColor(SecureSettings.getVirtualCardBannerColor(), null))
            holder.iconView.setImageResource(SecureSettings.getDrawableId("logo_virtcard_banner"))
            return
        }
       }
}
