package ru.cyvezo.transport.api.models.card

/** A sector configured in AppFeatures.card_sector: its number and display name. */
data class CardSectorItem(
    val sector: Int,
    val name: String
)
