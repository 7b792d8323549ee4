package ru.cyvezo.transport.api.models.card

import com.google.gson.annotations.SerializedName

/**
 * State of one sector of a card as the backend knows it. balance is in kopecks; status 1 is active,
 * any other value is shown as blocked or unknown by the card screens.
 */
data class CardState(
    val number: String,
    val sector: Int,
    val balance: Int? = null,
    val status: Int = 0,
    val description: String? = null,
    val updated: String? = null
)
