/*
 * Bottom sheet that previews the virtual card about to be issued, with its issue price, lifetime
 * and enabled payment methods, and starts issuing on confirmation. onCreateView reads the choices
 * gathered in the shared issue view model and clears it, keeping only firstName. It then styles
 * the card preview from settings and from any prefetched color or artwork. Price and lifetime come
 * from VirtualCardViewModel, looked up by profile id. onViewCreated pads the bottom for the system
 * bar on newer Android versions, and issueCard updates the host activity's navigation, launches
 * the issue job in the view model's scope and dismisses the sheet.
 */
package app.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.activity.ComponentDialog
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.viewModelScope
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.HexCodec
import app.settings.PriceFormatter
import app.settings.SecureSettings
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.R

class VirtualCardContinueSheet(mode: Int) : InjectableBottomSheet(mode, 1, true) {
    init {
        sheetFlag = false
    }

    /**
     * Resolved lazily on the first read of sharedViewModel. The store, factory and extras
     * producers are OwnerLambda instances told apart only by their number argument.
     */
    val sharedViewModelHolder = ViewModelLazy(
        storeProducer = OwnerLambda(this, 0),
        factoryProducer = OwnerLambda(this, 2),
        extrasProducer = OwnerLambda(this, 1),
        viewModelClass = SharedVirtualCardIssueViewModel::class,
    )

    /**
     * Uses the same lazy pattern for VirtualCardViewModel, with OwnerLambda numbers 3 to 5.
     */
    val virtualCardViewModelHolder = ViewModelLazy(
        storeProducer = OwnerLambda(this, 3),
        factoryProducer = OwnerLambda(this, 5),
        extrasProducer = OwnerLambda(this, 4),
        viewModelClass = VirtualCardViewModel::class,
    )

    /**
     * All views below are lateinit and assigned in onCreateView. Reading one before that throws
     * UninitializedPropertyAccessException, so only code that runs after onCreateView may touch
     * them.
     */
    lateinit var button:                     Button
    lateinit var navBarHolder:               View
    lateinit var priceDescriptionContainer:  View
    lateinit var paymethodDescriptionContainer: View
    lateinit var cardIssuePriceText:         TextView
    lateinit var cardLifetimeText:           TextView
    lateinit var bankCardPaymethod:          CardView
    lateinit var sbpPaymethod:               CardView
    lateinit var cardOrnament:               ImageView
    lateinit var cardLogoBg:                 CardView
    lateinit var cardLogo:                   ImageView
    lateinit var cardLogoNumber:             TextView
    lateinit var cardLogoName:               TextView

    val sharedViewModel: SharedVirtualCardIssueViewModel
        get() = sharedViewModelHolder.value

    val virtualCardViewModel: VirtualCardViewModel
        get() = virtualCardViewModelHolder.value

    /**
     * Formats with at most two fraction digits and a dot separator whatever the device locale,
     * e.g. 12.5 gives "12.5" and 3.0 gives "3".
     */
    val priceFormat = DecimalFormat(
        "#.##",
        DecimalFormatSymbols(Locale.US)
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(
            R.layout.bottom_sheet_virtual_card_continue,
            container,
            false
        )

        button              = view.findViewById(R.id.button)
        navBarHolder        = view.findViewById(R.id.navBarHolder)
        priceDescriptionContainer = view.findViewById(R.id.priceDescriptionContainer)
        paymethodDescriptionContainer = view.findViewById(R.id.paymethodDescriptionContainer)
        cardIssuePriceText  = view.findViewById(R.id.cardIssuePriceText)
        cardLifetimeText    = view.findViewById(R.id.cardLifetimeText)
        bankCardPaymethod   = view.findViewById(R.id.bankCardPaymethod)
        sbpPaymethod        = view.findViewById(R.id.sbpPaymethod)

        // A disabled payment method card is GONE rather than INVISIBLE, so it leaves no empty gap.
        if (FeatureFlags.isBankCardPaymentEnabled()) {
            bankCardPaymethod.visibility = VISIBLE
        } else {
            bankCardPaymethod.visibility = GONE
        }

        if (FeatureFlags.isSbpPaymentEnabled()) {
            sbpPaymethod.visibility = VISIBLE
        } else {
            sbpPaymethod.visibility = GONE
        }

        // These values must be copied out before reset() below. Afterwards only firstName is
        // written back, so later reads of the other fields see whatever reset() leaves.
        val firstName     = sharedViewModel.firstName
        val lastName      = sharedViewModel.lastName
        val colorId       = sharedViewModel.selectedColorId
        val profile       = sharedViewModel.selectedProfile
        val prefetchedColor = sharedViewModel.selectedColor
        sharedViewModel.reset()
        sharedViewModel.firstName = firstName

        cardLogoNumber = view.findViewById(R.id.cardLogoNumber)
        cardLogoName   = view.findViewById(R.id.cardLogoName)
        cardLogoBg     = view.findViewById(R.id.cardLogoBg)
        cardOrnament   = view.findViewById(R.id.cardOrnament)
        cardLogo       = view.findViewById(R.id.cardLogo)

        // Drawables are looked up by name through SecureSettings rather than by fixed resource
        // ids.
        cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
        cardLogo.setImageResource(SecureSettings.getDrawableId("logo_virtcard"))

        (cardLogo.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth = SecureSettings.getDimen("virtualCardLogoBottomDialogWidthPercent", null)
        (cardLogo.layoutParams as ConstraintLayout.LayoutParams).verticalBias = SecureSettings.getDimen("virtualCardLogoBottomDialogVerticalBias", null)
        (cardLogo.layoutParams as ConstraintLayout.LayoutParams).horizontalBias = SecureSettings.getDimen("virtualCardLogoBottomDialogHorizontalBias", null)
        // The layout params were changed in place above, which does not by itself start a new
        // layout pass. requestLayout makes the percent width and biases take effect, and the same
        // holds for the margin changes below.
        cardLogo.requestLayout()

        (cardLogoNumber.layoutParams as ConstraintLayout.LayoutParams).verticalBias = SecureSettings.getDimen("virtualCardNumberBottomDialogVerticalBias", null)
        (cardLogoNumber.layoutParams as ConstraintLayout.LayoutParams).setMarginStart(SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin"))
        cardLogoNumber.requestLayout()
        (cardLogoName.layoutParams as ConstraintLayout.LayoutParams).setMarginStart(SecureSettings.getDimensionPixelByName("virtualCardTextStartMargin"))
        cardLogoName.requestLayout()

        // Picks the preview color by colorId, using index 0 when colorId is not positive or lies
        // past the array end. With four colors, colorId 2 picks entry 2, while 0, -1 or 4 pick
        // entry 0. A prefetched color below may override it.
        val defaultColors = SecureSettings.getIntArrayByName("virtual_card_colors")
        cardLogoBg.setCardBackgroundColor(
            if (colorId > 0 && colorId < defaultColors.size) defaultColors[colorId] else defaultColors[0]
        )

        // A prefetched color replaces the default chosen above. Empty artwork uses its default
        // hex. Artwork of three or six hex digits, e.g. "FF00AA", is used as a color, and anything
        // else is decoded as image bytes.
        if (prefetchedColor != null) {
            try {
                val artworkData = prefetchedColor.artwork
                if (artworkData.isNullOrEmpty()) {
                    cardLogoBg.setCardBackgroundColor(Color.parseColor("#" + prefetchedColor.default))
                } else {
                    // Artwork is either a plain hex color or encoded image data
                    val pattern = Pattern.compile("^(?:[0-9a-fA-F]{3}){1,2}$")
                    if (pattern.matcher(artworkData).matches()) {
                        cardLogoBg.setCardBackgroundColor(Color.parseColor("#" + prefetchedColor.artwork))
                    } else {
                        // Empty decoded bytes fall back to the default hex color and leave the
                        // ornament untouched.
                        val bytes = HexCodec.decodeBase64(prefetchedColor.artwork)
                        if (bytes.isEmpty()) {
                            cardLogoBg.setCardBackgroundColor(Color.parseColor("#" + prefetchedColor.default))
                        } else {
                            try {
                                // decodeByteArray returns null for bytes that are not an image, so
                                // the !! below throws and the catch restores the default color and
                                // the ornament.
                                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                val resources = App.appContext.resources
                                val rounded   = DeviceUtils.toRoundedBitmap(bitmap!!, DeviceUtils.dpToPx(0))

                                // On success the artwork replaces the ornament and the logo is
                                // hidden. INVISIBLE, unlike GONE, keeps the logo's layout space.
                                cardOrnament.setImageDrawable(BitmapDrawable(resources, rounded))
                                cardLogo.visibility = INVISIBLE
                            } catch (e: Exception) {
                                cardLogoBg.setCardBackgroundColor(Color.parseColor("#" + prefetchedColor.default))
                                cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached when a parse fails, e.g. a default hex that Color.parseColor rejects,
                // including one thrown from the inner catch. The same index rule as above picks a
                // color from the settings array, and the ornament is reset.
                val fallback = SecureSettings.getIntArrayByName("virtual_card_colors")
                cardLogoBg.setCardBackgroundColor(
                    if (colorId > 0 && colorId < fallback.size) fallback[colorId] else fallback[0]
                )
                cardOrnament.setImageResource(SecureSettings.getDrawableId("img_card_ornament"))
            }
        }

        // The last name takes priority, and the profile name is used only when lastName is empty.
        // If both are empty, the name view keeps its layout text.
        if (lastName.length > 0) {
            cardLogoName.text = lastName
        } else if (!profile?.name.isNullOrEmpty()) {
            cardLogoName.text = profile?.name
        }

        // The number line shows firstName passed through SecureSettings.formatMasked, unmasked
        // flag false.
        cardLogoNumber.text = SecureSettings.formatMasked(firstName, false)

        // The price block is shown, while the payment method block keeps its space but stays
        // hidden.
        priceDescriptionContainer.visibility = VISIBLE
        paymethodDescriptionContainer.visibility = INVISIBLE

        button.visibility = VISIBLE
        button.text = getString(R.string.virtual_card_continue_button)
        // The click handler gets the profile captured before reset(), not the shared view model's
        // current value.
        button.setOnClickListener(CardActionClickListener(5, this, profile))

        // A missing profile maps to id 0 for both the price and the lifetime lookups.
        val profileId    = profile?.id ?: 0
        val price        = virtualCardViewModel.getCardPrice(profileId)
        // Any price above zero goes through the price format string, and zero or a negative price
        // shows the free text.
        cardIssuePriceText.text = if (price > 0) {
            String.format(getString(R.string.virtual_card_issue_price_format), PriceFormatter.formatPrice(requireActivity(), virtualCardViewModel.getCardPrice(profileId)))
        } else {
            getString(R.string.virtual_card_issue_free)
        }

        val profileFromApi = virtualCardViewModel.profilesLiveData.value?.get(profileId)
        // A null profile, a null period or a period of 0 all mean unlimited. A nonzero period,
        // e.g. 12, is formatted by PriceFormatter.formatPeriod.
        cardLifetimeText.text = if ((profileFromApi?.period ?: 0) == 0) {
            getString(R.string.virtual_card_lifetime_unlimited)
        } else {
            String.format(getString(R.string.virtual_card_lifetime_format), PriceFormatter.formatPeriod(requireActivity(), virtualCardViewModel.profilesLiveData.value?.get(profileId)?.period ?: 0))
        }

        // Tied to viewLifecycleOwner so it is removed with the view. It is only registered when
        // the dialog is a ComponentDialog.
        val backCallback = BackPressDismissCallback(this, 19)
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, backCallback)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only on API 35 and above, and earlier versions keep the holder's layout height.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Reads the bottom system bar inset of the current activity's window. A null activity,
            // missing insets or any exception gives 0.
            val navHeight = try {
                ViewCompat.getRootWindowInsets(App.currentActivity!!.window.decorView)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            } catch (e: Exception) { 0 }

            // Sizes the spacer to the inset, e.g. 48 stays 48 and 0 becomes 1. Failures are
            // ignored and leave the height unchanged.
            try {
                // Keep the holder at least 1px high
                navBarHolder.layoutParams.height = if (navHeight >= 1) navHeight else 1
                navBarHolder.requestLayout()
            } catch (e: Exception) { }
        }
    }

    /**
     * sharedViewModel.cardColorId and selectedProfileId must be non-null, or the !! reads throw
     * before the job starts. The host activity must be a FastPayActivity when App.isFastPay is
     * true and a NewMainActivity otherwise, or the cast throws.
     */
    fun issueCard() {
        if (App.isFastPay) {
            (requireActivity() as FastPayActivity).updateNavigation(false)
        } else {
            (requireActivity() as NewMainActivity).updateNavigation()
        }

        val model = virtualCardViewModel
        val cardNumber = sharedViewModel.firstName
        val cardColorId = sharedViewModel.cardColorId!!
        val selectedProfileId = sharedViewModel.selectedProfileId!!
        // The job runs in the view model's scope, so it keeps running after dismiss() removes this
        // sheet.
        model.viewModelScope.launch(block = IssueCardJob(model, cardNumber, cardColorId, selectedProfileId))
        dismiss()
    }

    companion object {
        const val TAG = "VirtualCardContinueBottomSheetDialogFragment"
    }
}
