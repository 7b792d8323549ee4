package ru.cyvezo.transport.virtualcard

import ru.cyvezo.transport.api.models.card.CardProfileColor

/**
 * A virtual-card profile (the card's type): name, validity period in days, issue and extension
 * prices (null when unknown) and the colour reference.
 */
data class CardProfile(
    val id: Int,
    val name: String? = null,
    val period: Int = 0,
    val issuePrice: Int? = null,
    val extendPrice: Int? = null,
    val color: CardProfileColor? = null,
)
