package app.data

import android.content.Context
import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Finds the region of a device region code and makes it the current region. */
class RegionRepositoryImpl(private val context: Context, private val api: ApiClient) {
    /**
     * Looks up the region for code (e.g. the SIM or locale region code) and stores its id and group
     * as "region" and "region-group" in the "settings" preferences. An unknown code throws
     * ApiException(7) and stores nothing.
     */
    suspend fun loadRegion(code: String): RegionItem {
        val region = api.get<RegionItem>("regions/lookup", type<RegionItem>(), mapOf("code" to code, "lang" to api.language)).require()
        context.getSharedPreferences(ApiClient.SETTINGS_FILE, Context.MODE_PRIVATE).edit()
            .putInt(ApiClient.KEY_REGION, region.id)
            .putInt("region-group", region.group)
            .commit()
        return region
    }
}
