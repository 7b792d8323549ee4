package ru.cyvezo.transport.api.models.operation

/**
 * A payment operation for a card. status 1 is pending, 200 completed, anything else failed; mode 1
 * is a top-up, 2 a virtual-card issue, 0 a purchase; format 1 marks operations written online
 * (no need to wait for the card to be synchronised). Amount in kopecks.
 */
data class OperationItem(
    val id: Int,
    val number: String? = null,
    val sector: Int = 0,
    val status: Int,
    val mode: Int = 0,
    val format: Int = 0,
    val amount: Int = 0,
    val description: String? = null,
    val created: String? = null
)
