package app.settings

/**
 * The in-memory copy of the settings that SecureSettings reads and writes. SecureSettings.load and
 * loadRegionalSettings fill it from SharedPreferences; the setters of SecureSettings write the
 * preferences and then update the field here.
 */
object SettingsState {
    const val TAG = "SecureSettings"

    /** 0 means not loaded yet (SecureSettings.regionGroup then reads "region-group"). */
    var regionGroup: Int = 0

    /** The region id kept in "settings" as "region"; 0 means none. */
    var regionId: Int = 0

    /** Every region group the server lists, in the order of the region list. */
    var regionGroups: List<Int> = emptyList()

    var userId: Int = 0

    /** The secret key as stored under "key": base64 of the device-wrapped ciphertext. */
    var encryptedKey: String? = null

    /** The ctrl-magic ciphertext in base64, without the App.getMagic() suffix kept in the preference. */
    var ctrlMagic: String? = null

    var pinSecure: Boolean = false
    var unregisteredMode: Boolean = false
    var firstLaunch: Boolean = true

    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null

    /** The selected map (city) of the current region group. */
    var city: Int = 0

    var emailNotification: Boolean = true
    var emailNews: Boolean = true
    var pushNews: Boolean = true

    /** The push token last received from the messaging service; it is not persisted. */
    var pushToken: String? = null

    /** Set once loadRegionalSettings has run. */
    var loaded: Boolean = false
}
