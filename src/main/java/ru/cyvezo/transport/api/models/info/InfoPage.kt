package ru.cyvezo.transport.api.models.info

/**
 * The information of a region: its HTML page, and the links of its documents ([title]) and of the
 * offer ([body]), which the menu sheet's Documents and Offer rows open.
 */
data class InfoPage(
    val html: String? = null,
    val title: String? = null,
    val body: String? = null
)
