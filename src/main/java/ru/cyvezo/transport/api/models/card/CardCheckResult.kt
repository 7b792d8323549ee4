package ru.cyvezo.transport.api.models.card

/**
 * Answer of a card check for one sector: the sector state and the operations (products) that can be
 * bought for it, and its options when asked for. A check answers one result per sector, keyed by the sector number.
 */
data class CardCheckResult(
    val state: CardState,
    val operations: List<CardOperationItem>? = null,
    val options: CardOptions? = null
)
