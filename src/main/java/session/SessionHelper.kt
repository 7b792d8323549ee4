package session

import app.settings.SecureSettings
import ru.cyvezo.transport.CityExport

/**
 * The signed-in user's session with the backend (ProfileViewModel's helper, one for the app): it
 * logs in again when there is no session yet and reloads the user's profile into the settings.
 */
class SessionHelper(val cityExport: CityExport) {

    /**
     * Without a stored account there is nothing to refresh. A login is made when [force] is set or
     * no access token is held; the login throws when the account's credentials are not known to
     * the backend facade, and so does a failed profile request: the caller handles the failure.
     */
    suspend fun refresh(force: Boolean) {
        if (!SecureSettings.isAuthorized()) return
        if (force || cityExport.api.accessToken.isNullOrEmpty()) {
            cityExport.auth.login()
        }
        val profile = cityExport.userRepository.getProfile()
        val email = profile.email
        if (!email.isNullOrEmpty()) SecureSettings.setEmail(email)
        SecureSettings.setFirstName(profile.firstName)
        SecureSettings.setLastName(profile.lastName)
    }
}
