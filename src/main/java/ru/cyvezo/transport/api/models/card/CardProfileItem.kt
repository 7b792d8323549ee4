package ru.cyvezo.transport.api.models.card

import ru.cyvezo.transport.virtualcard.PCardInfoField

import com.google.gson.annotations.SerializedName

/** A virtual-card profile offered for issue; period in days, prices in kopecks. */
data class CardProfileItem(
    val id: Int,
    val name: String,
    val period: Int = 0,
    @SerializedName("issue_price") val issuePrice: Int = 0,
    @SerializedName("extend_price") val extendPrice: Int = 0,
    val color: CardProfileColor? = null,
    /** The personal data the profile asks for at issue: label and caption of each field. */
    val fields: List<PCardInfoField>? = null
)
