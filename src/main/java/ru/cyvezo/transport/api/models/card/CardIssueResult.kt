package ru.cyvezo.transport.api.models.card

import com.google.gson.annotations.SerializedName

/**
 * State of a virtual-card issue operation: status 1 while unpaid, 200 once issued, with the new
 * card's vid, number and expiry date.
 */
data class CardIssueResult(
    val id: String,
    val status: Int,
    val vid: String? = null,
    val number: String? = null,
    @SerializedName("expdate") val expdate: String? = null,
    @SerializedName("profile_id") val profileId: Int? = null,
    @SerializedName("color_id") val colorId: Int? = null,
    /** Once issued, the card's keys and data for the card worker (see VirtualCardViewModel.provision). */
    val auth: String? = null,
    val init: String? = null,
    val data: String? = null,
    val pdata: String? = null
)
