package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.user.AuthTokens
import ru.cyvezo.transport.api.models.user.SignupResult
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/**
 * Sign-up and login. The user id and key are kept in memory only: a sign-up sets them, and the owner
 * of the stored (encrypted) key hands them back after a restart, directly or through
 * credentialsProvider, before calling login().
 */
class AuthRepository(private val api: ApiClient) {

    @Volatile
    var userId: String? = null

    @Volatile
    var key: String? = null

    /** Asked for (userId, key) by login() when they are not set. */
    var credentialsProvider: (() -> Pair<String, String>?)? = null

    /** Starts a sign-up in the current region; the backend mails a confirmation code to email. */
    suspend fun signup(email: String, regionId: Int = api.regionId): SignupResult {
        val result = api.post<SignupResult>(
            "auth/signup",
            mapOf("email" to email, "region" to regionId, "device_id" to api.deviceId),
            type<SignupResult>()
        ).require()
        userId = result.userId
        key = null
        return result
    }

    /** Confirms the sign-up with the mailed code; a wrong code throws ApiException(6). */
    suspend fun confirm(code: String): SignupResult {
        val result = api.post<SignupResult>(
            "auth/confirm", mapOf("user_id" to userId, "code" to code), type<SignupResult>()
        ).require()
        userId = result.userId
        key = result.key
        return result
    }

    /**
     * Logs in with the user id and key and keeps the tokens for the following requests. Without
     * credentials, or with wrong ones, throws ApiException(4).
     */
    suspend fun login(): AuthTokens {
        if (userId == null || key == null) {
            credentialsProvider?.invoke()?.let { (id, k) ->
                userId = id
                key = k
            }
        }
        val tokens = api.post<AuthTokens>(
            "auth/login",
            mapOf("user_id" to userId, "key" to key, "device_id" to api.deviceId),
            type<AuthTokens>()
        ).require()
        api.accessToken = tokens.accessToken
        api.refreshToken = tokens.refreshToken
        return tokens
    }

    /** Forgets the tokens (the credentials stay). */
    fun logout() {
        api.accessToken = null
        api.refreshToken = null
    }
}
