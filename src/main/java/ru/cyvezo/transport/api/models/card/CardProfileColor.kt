package ru.cyvezo.transport.api.models.card

/** Colour reference of a virtual-card profile: colour id and the time that colour was last changed. */
data class CardProfileColor(
    val id: Int,
    val updated: String
)
