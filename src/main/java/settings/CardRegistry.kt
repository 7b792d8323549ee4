package settings

import app.settings.FeatureFlags
import java.util.regex.Pattern

/**
 * The card numbers the region issues, one pattern per "card_mask" of its features: '#' stands for
 * any digit, every other character for itself, and spaces are left out, as in the numbers checked.
 */
object CardRegistry {
    class CardPattern(mask: String) {
        val pattern: Pattern = Pattern.compile(
            mask.filter { !it.isWhitespace() }.map { if (it == '#') "\\d" else Pattern.quote(it.toString()) }.joinToString("")
        )
    }

    val patterns: List<CardPattern>
        get() = FeatureFlags.appFeatures?.cardMask.orEmpty().map { CardPattern(it) }
}
