package app.settings

import java.util.regex.Pattern

/**
 * Bank card schemes recognised by the start of a card number (a masked number keeps its first
 * digits). code is the scheme's icon drawable, 0 while the app has no such drawable, which
 * SecureSettings.getTypeByPattern callers treat as no match. Order settles overlaps: Mir
 * (2200-2204) comes before Mastercard (2221-2720 and 51-55).
 */
enum class CardType(val pattern: Pattern, private val iconName: String) {
    MIR(Pattern.compile("220[0-4].*"), "ic_card_mir"),
    VISA(Pattern.compile("4.*"), "ic_card_visa"),
    MASTERCARD(Pattern.compile("(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720).*"), "ic_card_mastercard"),
    UNIONPAY(Pattern.compile("62.*"), "ic_card_unionpay");

    val code: Int
        get() = SecureSettings.getDrawableId(iconName)
}
