package app.settings

import android.content.Context
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Amounts in kopecks as the screens show them in roubles: 5000 -> "50 ₽", 12345 -> "123.45 ₽". */
object MoneyFormatter {
    private val format = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    fun formatAmount(context: Context, kopecks: Int): String = "${format.format(kopecks / 100.0)} ₽"

    fun formatPrice(context: Context, kopecks: Int): String = formatAmount(context, kopecks)

    /** The phone a restored card is linked to, as the restore sheet shows it. */
    fun format(context: Context, phone: String): String = phone

    /** A card profile's validity period, in days. */
    fun formatPeriod(context: Context, days: Int): String = days.toString()
}

/** The issue sheet's name for the formatter. */
typealias PriceFormatter = MoneyFormatter
