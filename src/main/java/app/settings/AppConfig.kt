package app.settings

import android.Manifest
import android.content.Context
import ru.cyvezo.transport.App
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.utils.SettingsKeys

/**
 * App-wide values beside SecureSettings. The region values are those of SecureSettings; the rest
 * are process-wide state that is not persisted.
 */
object AppConfig {
    /** The region group of SecureSettings. */
    @JvmStatic
    var regionGroup: Int
        get() = SecureSettings.regionGroup
        set(value) {
            SecureSettings.regionGroup = value
        }

    /** The region id of SecureSettings. */
    @JvmStatic
    var regionId: Int
        get() = SecureSettings.regionId
        set(value) {
            SecureSettings.regionId = value
        }

    /** The groups of the last region list, in its order; clearUserData clears each group's file. */
    @JvmStatic
    var regionGroups: List<Int>
        get() = SettingsState.regionGroups
        set(value) {
            SettingsState.regionGroups = value
        }

    /** The last region list as received (not copied). */
    @JvmField
    var regionItems: List<RegionItem>? = null

    /** 0 until the settings have been loaded (SecureSettings.load or loadRegionalSettings), then 1. */
    @JvmStatic
    val loadState: Int
        get() = if (SettingsState.loaded) 1 else 0

    /**
     * No region group is chosen yet, so the region comes from the device location: the location
     * permissions are asked for, the network check is skipped and offline mode is not offered.
     */
    @JvmStatic
    val locationMode: Boolean
        get() = SecureSettings.regionGroup == 0

    const val locationPermission: String = Manifest.permission.ACCESS_FINE_LOCATION

    /** While true, a region name posted by the view model does not replace the one shown. */
    @JvmField
    var keepRegionName: Boolean = false

    /** State kept for the running process only; cleared before the app is closed or reloaded. */
    @JvmField
    var cachedState: Any? = null

    @JvmStatic
    val versionCode: Int
        get() = BuildConfig.VERSION_CODE

    /** The build the backend is told the app is (logout unlinks this device's install of it). */
    val appCode: String
        get() = BuildConfig.FLAVOR

    /** A virtual card of the current region is chosen on this device for paying. */
    @JvmStatic
    fun hasVirtualKeypair(): Boolean = try {
        !App.appContext.getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(regionGroup, regionId), Context.MODE_PRIVATE
        ).getString("virtual-card-selected", null).isNullOrEmpty()
    } catch (e: Exception) {
        false
    }

    /** The virtual card is in use right now: the fast-pay screen is in front. */
    @JvmStatic
    fun isVirtualCardActive(): Boolean = App.isFastPay
}
