package ru.cyvezo.transport.api.models.user

import com.google.gson.annotations.SerializedName

/** Tokens answered by a login; the access token goes into the Authorization header. */
data class AuthTokens(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String
)
