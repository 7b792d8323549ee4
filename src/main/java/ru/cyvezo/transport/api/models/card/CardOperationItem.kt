package ru.cyvezo.transport.api.models.card

/**
 * A product offered for a card sector. Amounts are in kopecks; min == max means a fixed price,
 * otherwise any amount in [min, max] may be paid.
 */
data class CardOperationItem(
    val id: Int,
    val description: String,
    val min: Int,
    val max: Int
)
