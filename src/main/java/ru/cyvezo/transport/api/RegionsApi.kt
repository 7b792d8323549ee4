package ru.cyvezo.transport.api

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.app.AppFeatures
import ru.cyvezo.transport.api.models.info.RegionList
import ru.cyvezo.transport.api.models.user.DeviceRegistration

/**
 * Start-up calls made before the user is known: regions, push-token registration and the
 * configuration. Each answers the backend's envelope as it is, so the caller decides what a non-zero
 * status means (2 = this app version is no longer supported).
 */
class RegionsApi(private val context: Context, private val api: ApiClient) {

    suspend fun getRegions(): ApiResponse<RegionList> =
        api.get("regions", type<RegionList>(), mapOf("lang" to api.language))

    /** Registers the push token; a successful answer's device id is kept for the next requests. */
    suspend fun getDeviceToken(token: String): ApiResponse<DeviceRegistration> {
        val response: ApiResponse<DeviceRegistration> = api.post(
            "device/token",
            mapOf(
                "token" to token, "device_id" to api.deviceId, "platform" to 0,
                "vendor" to Build.MANUFACTURER, "model" to Build.MODEL, "version" to Build.VERSION.RELEASE
            ),
            type<DeviceRegistration>()
        )
        response.data?.deviceId?.takeIf { response.status == ApiClient.STATUS_OK }?.let { api.deviceId = it }
        return response
    }

    /** Features that apply when nothing region-specific is known (offline start). */
    suspend fun getDefaultConfig(): ApiResponse<AppFeatures> =
        api.get("config/default", type<AppFeatures>(), mapOf("version" to versionCode()))

    /** Extra named settings of the current region and city (support contacts, limits ...). */
    suspend fun getAdditionalConfig(): ApiResponse<Map<String, String>> =
        api.get("config/additional", type<Map<String, String>>(), mapOf("region" to api.regionId, "city" to api.cityId))

    /** Features of the current region and city for this app version. */
    suspend fun loadConfig(): ApiResponse<AppFeatures> =
        api.get(
            "config", type<AppFeatures>(),
            mapOf("region" to api.regionId, "city" to api.cityId, "version" to versionCode(), "lang" to api.language)
        )

    private fun versionCode(): Long = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    } catch (e: PackageManager.NameNotFoundException) {
        0L
    }
}
