package ru.cyvezo.transport.api.models.user

import com.google.gson.annotations.SerializedName

/** The signed-in user's personal data. */
data class UserProfile(
    @SerializedName("user_id") val userId: String,
    val email: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null
)
