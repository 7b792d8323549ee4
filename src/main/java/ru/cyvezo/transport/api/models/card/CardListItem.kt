package ru.cyvezo.transport.api.models.card

import com.google.gson.annotations.SerializedName

/** A card of the user's list: its printed number, expiry date and profile id (null when unknown). */
data class CardListItem(
    val number: String,
    @SerializedName("expdate") val expdate: String? = null,
    val profile: Int? = null
)
