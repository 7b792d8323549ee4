package ru.cyvezo.transport.api.models.card

import com.google.gson.annotations.SerializedName

/** Sector name and state text of a card, kept for the home-screen widget. */
data class CardStateDescription(
    @SerializedName("sector_name") val sectorName: String,
    @SerializedName("state_description") val stateDescription: String
)
