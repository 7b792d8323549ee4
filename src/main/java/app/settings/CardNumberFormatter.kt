package app.settings

/** The card-number formatting (formatMasked) under the name the favourite sheet uses. */
typealias CardNumberFormatter = SecureSettings
