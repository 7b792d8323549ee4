package ru.cyvezo.transport.api.models.card

import com.google.gson.annotations.SerializedName

/** Backend status of one virtual card (200 = valid and usable for payment). */
data class VirtualCardStatus(
    val vid: String,
    val status: Int,
    val number: String? = null,
    @SerializedName("expdate") val expdate: String? = null,
    val profile: Int? = null,
    /** A restored card's keys and data for the card worker (see VirtualCardViewModel.provision). */
    val auth: String? = null,
    val init: String? = null,
    val data: String? = null,
    val pdata: String? = null
)
