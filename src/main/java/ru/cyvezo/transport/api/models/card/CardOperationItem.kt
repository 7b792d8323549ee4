package ru.cyvezo.transport.api.models.card

/**
 * A product offered for a card sector. Amounts are in kopecks; min == max means a fixed price,
 * otherwise any amount in [min, max] may be paid. type 0 is a product for the sector's balance, any
 * other type one for its tickets (rides).
 */
data class CardOperationItem(
    val id: Int,
    val description: String,
    val min: Int,
    val max: Int,
    val type: Int = 0
)
