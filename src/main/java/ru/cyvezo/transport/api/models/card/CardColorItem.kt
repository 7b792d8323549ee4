package ru.cyvezo.transport.api.models.card

/** A virtual-card colour: id, hex colour without '#' and the time it was last changed. */
data class CardColorItem(
    val id: Int,
    val default: String,
    val updated: String
)
