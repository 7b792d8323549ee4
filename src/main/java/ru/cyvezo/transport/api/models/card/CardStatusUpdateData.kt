package ru.cyvezo.transport.api.models.card

import com.google.gson.annotations.SerializedName

/** Decrypted card update: Base64 image and files, token, expiry date and card type. */
data class CardStatusUpdateData(
    val image: String? = null,
    val idf: String? = null,
    val vrf: String? = null,
    val token: String? = null,
    @SerializedName("expdate") val expdate: String? = null,
    val type: Int = 0
)
