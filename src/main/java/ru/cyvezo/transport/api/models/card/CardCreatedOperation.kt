package ru.cyvezo.transport.api.models.card

/** A payment operation just created for a card: its id, the payment page to open and its status. */
data class CardCreatedOperation(
    val id: Int,
    val url: String? = null,
    val status: Int = 1
)
