package util

import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import app.settings.SettingsState

/**
 * The settings the main activity reads and writes, under the names it uses. The values live in
 * SecureSettings and SettingsState; this object only answers from them.
 */
object Settings {
    /** The region group in memory (SecureSettings.regionGroup). */
    @JvmStatic
    var regionGroup: Int
        get() = SecureSettings.regionGroup
        set(value) {
            SecureSettings.regionGroup = value
        }

    /** The region id in memory (SecureSettings.regionId). */
    @JvmStatic
    var region: Int
        get() = SecureSettings.regionId
        set(value) {
            SecureSettings.regionId = value
        }

    @JvmStatic
    fun currentRegionGroup(): Int = SecureSettings.regionGroup

    /** True until the main screen has opened once; callers write "first-launch" themselves. */
    @JvmStatic
    var firstLaunch: Boolean
        get() = SettingsState.firstLaunch
        set(value) {
            SettingsState.firstLaunch = value
        }

    /**
     * The settings of this process are loaded. After the system has ended the process they are
     * not, and the activity goes back to the splash, which loads them again.
     */
    @JvmStatic
    val isSessionActive: Boolean
        get() = SettingsState.loaded

    @JvmStatic
    fun isAuthorized(): Boolean = SecureSettings.isAuthorized()

    @JvmStatic
    fun setLoggedIn(flag: Boolean) {
        SecureSettings.setLoggedIn(flag)
    }

    @JvmStatic
    fun setCity(mapStoreId: Int, forceRefresh: Boolean) {
        SecureSettings.setCity(mapStoreId, forceRefresh)
    }

    /**
     * After the region changed: the values of the new region group are read, and what belonged to
     * the old region (its server features and the process state) is dropped, so the splash loads
     * them again.
     */
    @JvmStatic
    fun resetRegionData() {
        SecureSettings.loadRegionalSettings()
        FeatureFlags.appFeatures = null
        AppConfig.cachedState = null
        DeviceUtils.cachedLanguage = null
        DeviceUtils.cachedDigest = null
    }

    /** Login is required when the app may not go on without an account (no unregistered mode). */
    @JvmStatic
    fun setLoginRequired(required: Boolean) {
        SecureSettings.setUnregisteredMode(!required)
    }

    /** Whether the key is kept under the PIN. */
    @JvmStatic
    fun setPinSaved(saved: Boolean) {
        SecureSettings.setPinSecure(saved)
    }

    /** A card number as shown in a number field (SecureSettings.formatMasked). */
    @JvmStatic
    fun formatCardNumber(number: String, decrypt: Boolean): String =
        SecureSettings.formatMasked(number, decrypt)
}
