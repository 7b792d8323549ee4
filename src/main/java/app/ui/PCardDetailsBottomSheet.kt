/*
 * Shows a card holder's details in a bottom sheet: a logo, a rounded photo decoded from text, a
 * name assembled from three labelled fields, and a caption/value list for every other field.
 * onCreateView builds the whole view from the cardDetail and photoData given at construction and
 * ties back presses to a dismissing callback. On Android 15 and later, onViewCreated pads the
 * content root by the system bar inset. A sheet re-created by the system closes itself.
 */
package app.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.HexCodec
import app.settings.SecureSettings
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.R
import android.util.TypedValue

class PCardDetailsBottomSheet(
    vid: String,
    number: String,
    val cardDetail: PCardInfoDetail,
    val photoData: String?,
    sheetMode: Int
) : InjectableFragment(sheetMode, 0, true) {
    lateinit var internalContentRoot: View
    val logoVisible: Boolean

    init {
        // Turns off the base sheet's expandedByDefault flag before any lifecycle callback runs.
        expandedByDefault = false
        logoVisible = true
    }

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this("", "", PCardInfoDetail(emptyList(), null, null), null, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no card data from its host, which no longer holds it: it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base view is discarded; this sheet returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        val viewInflate = inflater.inflate(R.layout.bottom_sheet_pcard_details, container, false)
        setRoot(viewInflate.findViewById(R.id.pcardDetailsRoot))
        internalContentRoot = viewInflate.findViewById(R.id.internalContentRoot)
        val logger = DeviceUtils.logger
        AppLogger.log(logger, "PCardDetailsBottom", "start create")
        val ivLogo: ImageView = viewInflate.findViewById(R.id.ivLogo)
        val vLogo: View = viewInflate.findViewById(R.id.vLogo)
        ivLogo.setImageResource(SecureSettings.getDrawableId("logo_persocard_details"))
        // The cast assumes the logo sits in a ConstraintLayout. The width is a percentage of the
        // parent, read from settings.
        val layoutParams = ivLogo.layoutParams
        (layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth =
            SecureSettings.getDimen("personalCardDetailLogoWidthPercent", null)
        // Re-lays out the logo so the new percentage width takes effect.
        ivLogo.requestLayout()
        if (logoVisible) {
            ivLogo.visibility = View.VISIBLE
            vLogo.visibility = View.VISIBLE
        } else {
            ivLogo.visibility = View.GONE
            vLogo.visibility = View.GONE
        }
        AppLogger.log(logger, "PCardDetailsBottom", "photo start")
        val ivPhoto: ImageView = viewInflate.findViewById(R.id.ivPhoto)
        val photo = photoData
        // A null photoData gives null bytes, which hides the photo.
        val photoBytes = if (photo != null) HexCodec.decodeBase64(photo) else null
        // An empty decoded array hides the photo just like a missing one.
        if (photoBytes != null && photoBytes.size != 0) {
            // decodeByteArray returns null for bytes it cannot decode, and that case also hides
            // the photo.
            val bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size)
            // The bitmap is drawn with corners rounded by 15 dp.
            if (bitmap != null) ivPhoto.setImageBitmap(DeviceUtils.toRoundedBitmap(bitmap, DeviceUtils.dpToPx(15))) else ivPhoto.visibility = View.GONE
        } else {
            ivPhoto.visibility = View.GONE
        }
        AppLogger.log(logger, "PCardDetailsBottom", "name start")
        val tvName: TextView = viewInflate.findViewById(R.id.tvName)
        // Each name part is the value of the first field with that label, or empty if no field
        // carries it.
        val firstName = cardDetail.fields.firstOrNull { it.label == "name_first" }?.value ?: ""
        val middleName = cardDetail.fields.firstOrNull { it.label == "name_middle" }?.value ?: ""
        val lastName = cardDetail.fields.firstOrNull { it.label == "name_last" }?.value ?: ""
        if (firstName.length == 0 && middleName.length == 0 && lastName.length == 0) {
            tvName.visibility = View.GONE
        } else {
            // Only when all three parts are present is the middle name put on its own line, as "L
            // F\nM". Otherwise the present parts are joined by spaces, so last "L" and middle "M"
            // give "L M".
            if (firstName.length > 0 && middleName.length > 0 && lastName.length > 0) {
                tvName.text = "$lastName $firstName\n$middleName"
            } else {
                tvName.text = lastName + (if (lastName.length > 0) " " else "") +
                    firstName + (if (firstName.length > 0) " " else "") + middleName
            }
            // 8 is View.GONE. Without a photo above it, the name gets 15 dp of top padding.
            if (ivPhoto.visibility == 8) {
                tvName.setPadding(0, DeviceUtils.dpToPx(15), 0, 0)
            }
        }
        val headerDivider: View = viewInflate.findViewById(R.id.headerDivider)
        val layoutFields: LinearLayout = viewInflate.findViewById(R.id.layoutFields)
        // The header divider is dropped when neither photo nor name is shown.
        if (ivPhoto.visibility == 8 && tvName.visibility == 8) {
            headerDivider.visibility = View.GONE
        }
        AppLogger.log(logger, "PCardDetailsBottom", "fields start")
        // Photo and name parts are shown above, the rest goes into the list
        val extraFields = cardDetail.fields.filter {
            it.label != "photo" && it.label != "name_first" && it.label != "name_middle" && it.label != "name_last"
        }
        // This runs after the check above. With no extra fields, the divider ends INVISIBLE and
        // still takes space, even when photo and name are both hidden.
        if (extraFields.isEmpty()) {
            headerDivider.visibility = View.INVISIBLE
            layoutFields.visibility = View.GONE
        } else {
            // index is compared with lastIndex to treat the final row differently.
            var index = 0
            for (field in extraFields) {
                AppLogger.log(logger, "PCardDetailsBottom", "field: $field")
                val tvCaption = TextView(activity)
                // COMPLEX_UNIT_PX matches getDimension, which returns pixels.
                tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.details_caption_text_size))
                tvCaption.setTextColor(Color.parseColor("#AAAAAA"))
                tvCaption.typeface = ResourcesCompat.getFont(App.appContext, R.font.app_font_regular)
                tvCaption.text = field.name
                val tvValue = TextView(activity)
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.details_value_text_size))
                tvValue.setTextColor(ContextCompat.getColor(App.appContext, R.color.details_value_text))
                tvValue.typeface = ResourcesCompat.getFont(App.appContext, R.font.app_font_bold)
                tvValue.text = field.value
                // Only the final value gets 10 dp of bottom padding.
                if (index == extraFields.lastIndex) {
                    tvValue.setPadding(0, 0, 0, DeviceUtils.dpToPx(10))
                }
                val viewSeparator = View(activity)
                viewSeparator.background = ContextCompat.getDrawable(App.appContext, R.drawable.details_separator)
                // -1 is MATCH_PARENT: a full-width, 1 dp line with 10 dp margins above and below.
                val separatorParams = LinearLayout.LayoutParams(-1, DeviceUtils.dpToPx(1))
                separatorParams.topMargin = DeviceUtils.dpToPx(10)
                separatorParams.bottomMargin = DeviceUtils.dpToPx(10)
                viewSeparator.layoutParams = separatorParams
                layoutFields.addView(tvCaption)
                layoutFields.addView(tvValue)
                // Separators go only between rows, so three fields give two separators.
                if (index != extraFields.lastIndex) {
                    layoutFields.addView(viewSeparator)
                }
                index++
            }
        }
        // The callback is tied to viewLifecycleOwner, so it goes away with the view. Registration
        // is skipped when dialog is not a ComponentDialog.
        val backPressDismissCallback = BackPressDismissCallback(this, 11)
        val componentDialog = dialog as? ComponentDialog
        componentDialog?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, backPressDismissCallback)
        AppLogger.log(logger, "PCardDetailsBottom", "fields end")
        return viewInflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // VANILLA_ICE_CREAM is API 35.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val contentRoot = internalContentRoot
                val topPadding = DeviceUtils.dpToPx(7)
                // 7 is the system bars insets type
                val bottomPadding = try {
                    // The !! throws when no activity is current; the catch then uses a bottom
                    // padding of 0.
                    val currentActivity = App.currentActivity!!
                    val decorView = currentActivity.window.decorView
                    ViewCompat.getRootWindowInsets(decorView)?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                } catch (e: Exception) {
                    0
                }
                // Top padding is a fixed 7 dp; bottom padding is the system bar inset.
                contentRoot.setPadding(0, topPadding, 0, bottomPadding)
            } catch (e: Exception) {
            }
        }
    }
}
