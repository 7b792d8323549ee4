package ru.cyvezo.transport.api.models.paymethod

import com.google.gson.annotations.SerializedName

/** A saved bank card: masked number as name (e.g. "1234********5678") and expiry date. */
data class PaymethodItem(
    val id: Int,
    val name: String?,
    @SerializedName("expdate") val expdate: String?
)
