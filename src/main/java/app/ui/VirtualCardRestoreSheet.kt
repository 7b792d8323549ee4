/*
 * A bottom sheet that previews the user's virtual card and offers to restore it. onCreateView
 * inflates the layout, styles the card preview from resources that SecureSettings looks up by
 * name, and observes the shared VirtualCardViewModel so every profile update redraws the preview
 * through updateSelectedCard. updateSelectedCard picks the card background in order: a hex color
 * from the artwork, then a Base64-decoded image, then the card's default color, then the first
 * entry of the virtual_card_colors array. The restore button opens DMSActivity with the
 * "selecting" extra set to true. On Android 15 and later, onViewCreated sizes a spacer to the
 * bottom system-bar inset.
 */
package app.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.HexCodec
import app.settings.MoneyFormatter
import java.util.regex.Matcher
import java.util.regex.Pattern
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import app.settings.SecureSettings

/**
 * The sheet height goes to InjectableFragment together with two fixed arguments.
 */
class VirtualCardRestoreSheet(sheetHeight: Int) : InjectableFragment(sheetHeight, 3, true) {
    init {
        fitToContents = false
    }

    lateinit var navBarHolder: View
    lateinit var firstRestoreDescriptionContainer: View
    lateinit var selectCardDescriptionContainer: View
    private var selectedCardId: Int? = null
    lateinit var button: Button
    lateinit var card: CardView
    lateinit var cardOrnament: ImageView
    lateinit var cardLogo: ImageView

    lateinit var cardName: TextView

    lateinit var cardLogoNumber: TextView

    private var cardProfile: CardProfile? = null
    private var cardColor: CardColor? = null
    private val viewModel by activityViewModels<VirtualCardViewModel>()
    /**
     * Starts empty and holds the number last passed to updateSelectedCard; onCreateView and the
     * profile observer both redraw with it, so a host must set it before the view is created.
     */
    var cardNumber: String = ""

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no height or card number from its host, which no longer holds it:
        // it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        DeviceUtils.logger.log("RestoreCard", "onCreateView")
        super.onCreateView(inflater, container, savedInstanceState)
        val v: View = inflater.inflate(R.layout.bottom_sheet_virtual_card_restore, container, false)

        // The refresh is requested before the profile observer below is attached.
        viewModel.refresh()

        button = v.findViewById(R.id.button_restore_virtual_card)
        firstRestoreDescriptionContainer = v.findViewById(R.id.first_restore_description)
        selectCardDescriptionContainer = v.findViewById(R.id.description_select_card)
        val firstDecription = v.findViewById<TextView>(R.id.tv_phone)
        firstDecription.text =
            String.format(
                getString(R.string.virtual_card_bottom_number_format),
                MoneyFormatter.format(requireActivity(), FeatureFlags.getUserPhone())
            )
        val fragmentContainer: CardView = v.findViewById(R.id.fragment_container)
        childFragmentManager
        card = v.findViewById(R.id.virtual_card)
        cardOrnament = v.findViewById(R.id.virtual_card_ornament)
        cardLogo = v.findViewById(R.id.virtual_card_logo)
        cardName = v.findViewById(R.id.virtual_card_user_name)
        cardLogoNumber = v.findViewById(R.id.virtual_card_logo_number)
        // The first color of the named array is the default card background; updateSelectedCard
        // and its error path fall back to the same entry.
        card.setCardBackgroundColor(SecureSettings.getIntArrayByName("virtual_card_colors")[0])
        cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
        cardLogo.setImageResource(SecureSettings.getDrawableId("logo_virtcard"))
        (cardLogo.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth = SecureSettings.getDimen("virtualCardLogoBottomDialogWidthPercent", null)
        (cardLogo.layoutParams as ConstraintLayout.LayoutParams).verticalBias = SecureSettings.getDimen("virtualCardLogoBottomDialogVerticalBias", null)
        (cardLogo.layoutParams as ConstraintLayout.LayoutParams).horizontalBias = SecureSettings.getDimen("virtualCardLogoBottomDialogHorizontalBias", null)

        // Changing the layout params in place does not re-lay out the view, so each block ends
        // with requestLayout.
        cardLogo.requestLayout()
        (cardLogoNumber.layoutParams as ConstraintLayout.LayoutParams).verticalBias = SecureSettings.getDimen("virtualCardNumberBottomDialogVerticalBias", null)
        (cardLogoNumber.layoutParams as ConstraintLayout.LayoutParams).setMarginStart(
            SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin")
        )
        cardLogoNumber.requestLayout()

        (cardName.layoutParams as ConstraintLayout.LayoutParams).setMarginStart(
            SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin")
        )
        cardName.requestLayout()

        navBarHolder = v.findViewById(R.id.navBarHolder)

        // The emitted value is ignored; the preview is redrawn from the stored cardNumber.
        viewModel.cardProfile.observe(viewLifecycleOwner) {
            updateSelectedCard(cardNumber)
        }
        // Draws once right away, so the preview is filled even before the LiveData delivers a
        // value.
        updateSelectedCard(cardNumber)

        // INVISIBLE keeps the select-card text's space in the layout, so the sheet does not change
        // size.
        selectCardDescriptionContainer.visibility = View.INVISIBLE
        firstRestoreDescriptionContainer.visibility = View.VISIBLE

        button.visibility = View.VISIBLE
        button.text = getString(R.string.restore_card)
        button.setOnClickListener {
            // The `!!` throws a NullPointerException if App.currentActivity is null when the
            // button is clicked.
            App.currentActivity!!.startActivity(Intent(context, DMSActivity::class.java).putExtra("selecting", true))
        }

        // Route back presses of the dialog to this fragment's callback
        val backCallback = BackPressDismissCallback(this)
        val dialog = this.getDialog()
        // If the dialog is missing or is not a ComponentDialog, the safe calls skip registration,
        // and back presses are not routed to the callback.
        val owner = dialog as? ComponentDialog
        val registry = owner?.onBackPressedDispatcher
        // The callback is tied to the view lifecycle, so it is removed when the view is destroyed.
        registry?.addCallback(getViewLifecycleOwner(), backCallback)

        DeviceUtils.logger.log("RestoreCard", "return v")
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Устанавливаем высоту на navBarHolder

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
            try {
                // The inner try turns a failed inset lookup into 0, and the elvis turns missing
                // insets into 0; for example, a 48 px bottom bar gives the holder a height of 48
                // px.
                navBarHolder.layoutParams.height =   try {
                ViewCompat.getRootWindowInsets(App.currentActivity!!.window.decorView)?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom
            } catch (e: Exception) {
                0
            } ?: 0// Высота в пикселях
                navBarHolder.requestLayout() // Применяем изменения
            } catch (e: Exception) {

            }

        }


    }

    fun updateSelectedCard(s: String) {
        DeviceUtils.logger.log("RestoreCard", "updateSelectedCard")
        // The number is stored so the profile observer can redraw with it later.
        cardNumber = s
        button.visibility = View.VISIBLE
        cardLogoNumber.text = SecureSettings.formatMasked(s, false)



        // The user's name is shown only when it is non-null and non-empty; otherwise the string
        // resource is shown.
        if (cardProfile?.name != null && cardProfile?.name!!.isNotEmpty()) cardName.text =
            cardProfile!!.name
        else cardName.text = getString(R.string.poocket_user_name)
        // The background and ornament are reset first, so a color or image from an earlier call
        // does not remain when cardColor no longer supplies one.
        card.setCardBackgroundColor(SecureSettings.getIntArrayByName("virtual_card_colors")[0])
        cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
        // The logo is made visible again because the image branch below hides it.
        cardLogo.visibility = View.VISIBLE
        if(cardColor != null){
            try {
                if(cardColor!!.artwork != null && cardColor!!.artwork!!.isNotEmpty()) {
                    // Regular expression for hex color codes (3 or 6 digits)
                    val hexColorPattern: Pattern? =
                        Pattern.compile("^(?:[0-9a-fA-F]{3}){1,2}$")
                    val m: Matcher = hexColorPattern!!.matcher(cardColor!!.artwork!!)

                    // For example, the artwork "1E88E5" matches and becomes the color "#1E88E5",
                    // while a value with any other length or with non-hex characters goes to
                    // Base64 decoding.
                    if (m.matches()) {
                        // Set card background color using hex code from cardColor.artwork
                        card.setCardBackgroundColor(Color.parseColor("#" + cardColor!!.artwork!!))
                        cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
                    } else {
                        // Artwork is not a simple hex color code, try decoding to image
                        val imageBytes = HexCodec.decodeBase64(cardColor!!.artwork!!)
                        // An empty byte array means there is no image, so the card's default hex
                        // color is used instead.
                        if (imageBytes.isEmpty()) {
                            // Decoding failed or artwork is empty, use default hex color
                            card.setCardBackgroundColor(Color.parseColor("#" + cardColor!!.default))
                            cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
                        } else {
                            try {
                                // Try to decode as an image
                                val bitmap = BitmapFactory.decodeByteArray(
                                    imageBytes,
                                    0,
                                    imageBytes.size
                                )

                                // BitmapFactory returns null for bytes it cannot decode, so the
                                // `!!` throws here, and the catch below falls back to the default
                                // color.
                                val roundedBitmap= DeviceUtils.toRoundedBitmap(bitmap!!, DeviceUtils.dpToPx(0))
                                val drawable = BitmapDrawable(App.appContext.resources, roundedBitmap)
                                cardOrnament.setImageDrawable(drawable)
                                // The decoded image replaces the ornament and carries the card's
                                // look, so the logo is hidden.
                                cardLogo.visibility = View.INVISIBLE
                            } catch (e: Exception) {
                                // Error decoding image, fallback to default hex color
                                card.setCardBackgroundColor(Color.parseColor("#" + cardColor!!.default)
                                )
                                cardOrnament.setImageResource(
                                    SecureSettings.getDrawableId("img_card_ornament")
                                )
                            }
                        }
                    }
                } else {
                    // No custom artwork provided, use the card color's default

                    card.setCardBackgroundColor(Color.parseColor("#" + cardColor!!.default))
                    cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
                }
            } catch (e: Exception){
                // Any failure above, such as a default value that Color.parseColor rejects, falls
                // back to the first color of the named array.
                card.setCardBackgroundColor(SecureSettings.getIntArrayByName("virtual_card_colors")[0])
                cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
            }

        }else cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
        }

    companion object {
        const val TAG : String= "VirtualCardRestoreBottomSheetDialogFragment"
        }
}
