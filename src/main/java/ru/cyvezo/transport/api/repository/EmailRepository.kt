package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.user.UserProfile
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.requireOk
import ru.cyvezo.transport.api.type

/**
 * Changing the signed-in user's e-mail: saveEmail asks the backend to mail a code to the new address,
 * confirmEmail applies the change with that code. email holds the address being edited.
 */
class EmailRepository(private val api: ApiClient) {

    @Volatile
    var email: String? = null

    /** With no address being edited (the editor just opened) there is nothing to mail. */
    suspend fun saveEmail(email: String? = this.email) {
        this.email = email ?: return
        api.post<Any>("user/email", mapOf("email" to email), type<Any>()).requireOk()
    }

    /** A wrong code throws ApiException(6). */
    suspend fun confirmEmail(code: String, email: String? = this.email): UserProfile =
        api.post<UserProfile>("user/email/confirm", mapOf("email" to email, "code" to code), type<UserProfile>()).require()
}
