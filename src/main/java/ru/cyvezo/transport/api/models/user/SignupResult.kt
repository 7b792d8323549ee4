package ru.cyvezo.transport.api.models.user

import com.google.gson.annotations.SerializedName

/** Answer of a sign-up or confirmation step: the user id and, once confirmed, the user's key. */
data class SignupResult(
    @SerializedName("user_id") val userId: String,
    val key: String? = null
)
