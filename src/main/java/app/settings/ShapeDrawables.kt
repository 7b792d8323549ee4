/*
 * Builds coloured shape drawables, taking the colour either from the int array SecureSettings
 * returns for "virtual_card_colors" or from a colour string, and also formats timestamps. Palette
 * lookups go through safeColorIndex, so an index that is out of range uses the first colour.
 */
package app.settings

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RoundRectShape
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ShapeDrawables {
    fun createOvalDrawable(paletteIndex: Int?): ShapeDrawable {
        val drawable = ShapeDrawable(OvalShape())
        val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
        // With a 1x1 intrinsic size the oval reports almost no size of its own and draws into
        // whatever bounds it is given.
        drawable.intrinsicHeight = 1
        drawable.intrinsicWidth = 1
        drawable.paint.color = colors[safeColorIndex(paletteIndex)]
        return drawable
    }

    fun createRoundDrawable(paletteIndex: Int?): ShapeDrawable {
        val paddingDp = 10
        val cornerDp = 50
        // The radii pairs run top-left, top-right, bottom-right, bottom-left, so the left corners
        // get 10 dp and the right corners 50 dp.
        val outerRadii = floatArrayOf(
            DeviceUtils.dpToPx(paddingDp).toFloat(), DeviceUtils.dpToPx(paddingDp).toFloat(),
            DeviceUtils.dpToPx(cornerDp).toFloat(), DeviceUtils.dpToPx(cornerDp).toFloat(),
            DeviceUtils.dpToPx(cornerDp).toFloat(), DeviceUtils.dpToPx(cornerDp).toFloat(),
            DeviceUtils.dpToPx(paddingDp).toFloat(), DeviceUtils.dpToPx(paddingDp).toFloat()
        )
        val roundRectShape = RoundRectShape(outerRadii, null, null)
        val drawable = ShapeDrawable(roundRectShape)
        val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
        drawable.paint.color = colors[safeColorIndex(paletteIndex)]
        return drawable
    }

    fun createColorDrawable(colorString: String): ShapeDrawable {
        // Adds a missing leading "#", so "FF0000" becomes "#FF0000". parseColor throws
        // IllegalArgumentException when the result is not a valid colour.
        val currentColor = if (!colorString.startsWith("#")) "#$colorString" else colorString
        val parsedColor = Color.parseColor(currentColor)
        val paddingDp = 10
        val cornerDp = 50
        val outerRadii = floatArrayOf(
            DeviceUtils.dpToPx(paddingDp).toFloat(), DeviceUtils.dpToPx(paddingDp).toFloat(),
            DeviceUtils.dpToPx(cornerDp).toFloat(), DeviceUtils.dpToPx(cornerDp).toFloat(),
            DeviceUtils.dpToPx(cornerDp).toFloat(), DeviceUtils.dpToPx(cornerDp).toFloat(),
            DeviceUtils.dpToPx(paddingDp).toFloat(), DeviceUtils.dpToPx(paddingDp).toFloat()
        )
        val roundRectShape = RoundRectShape(outerRadii, null, null)
        val drawable = ShapeDrawable(roundRectShape)
        drawable.paint.color = parsedColor
        return drawable
    }

    /**
     * Index 0 is the fallback: null, zero, negative or too-large values all give 0. With five
     * colours, 3 gives 3, while 5 and -1 give 0.
     */
    fun safeColorIndex(paletteIndex: Int?): Int {
        val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
        return if (paletteIndex != null && paletteIndex > 0 && paletteIndex < colors.size) {
            paletteIndex
        } else {
            0
        }
    }

    /**
     * Uses the default locale and time zone, and builds a new formatter on each call so no
     * formatter state is shared. For example, 0 ms in a UTC zone gives "01.01.1970 00:00".
     */
    fun formatDateTime(milliseconds: Long): String {
        val timestampPattern = "dd.MM.yyyy HH:mm"
        val sdf = SimpleDateFormat(timestampPattern, Locale.getDefault())
        val netDate = Date(milliseconds)
        return sdf.format(netDate)
    }
}
