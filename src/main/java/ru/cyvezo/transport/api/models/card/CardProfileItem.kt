package ru.cyvezo.transport.api.models.card

import com.google.gson.annotations.SerializedName

/** A virtual-card profile offered for issue; period in days, prices in kopecks. */
data class CardProfileItem(
    val id: Int,
    val name: String,
    val period: Int = 0,
    @SerializedName("issue_price") val issuePrice: Int = 0,
    @SerializedName("extend_price") val extendPrice: Int = 0,
    val color: CardProfileColor? = null
)
