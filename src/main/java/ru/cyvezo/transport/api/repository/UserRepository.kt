package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.user.UserProfile
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.requireOk
import ru.cyvezo.transport.api.type

/** The signed-in user's personal data and logout. */
class UserRepository(private val api: ApiClient) {
    suspend fun getProfile(): UserProfile =
        api.get<UserProfile>("user", type<UserProfile>()).require()

    suspend fun saveProfile(firstName: String?, lastName: String?): UserProfile =
        api.post<UserProfile>("user/profile", mapOf("first_name" to firstName, "last_name" to lastName), type<UserProfile>()).require()

    /** Unlinks this device (sent with its app code) from the user and forgets the tokens. */
    suspend fun clearDevice(appCode: Any?) {
        api.post<Any>("user/logout", mapOf("device_id" to api.deviceId, "app" to appCode?.toString()), type<Any>()).requireOk()
        api.accessToken = null
        api.refreshToken = null
    }
}
