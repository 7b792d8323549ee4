package ru.cyvezo.transport.api.models.card

/**
 * Options of a card sector; sync == 1 when the sector can be written (synchronised) to the card,
 * activeOperation the operation waiting to be written.
 */
data class CardOptions(
    val sync: Int = 0,
    val activeOperation: CardCreatedOperation? = null
)
