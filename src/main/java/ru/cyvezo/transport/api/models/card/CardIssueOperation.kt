package ru.cyvezo.transport.api.models.card

/** A virtual-card issue waiting for payment: its operation id, the payment page and the price in kopecks. */
data class CardIssueOperation(
    val id: String,
    val url: String? = null,
    val price: Int = 0
)
