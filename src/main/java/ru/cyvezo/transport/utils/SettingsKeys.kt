package ru.cyvezo.transport.utils

import android.content.Context
import app.settings.SecureSettings
import java.io.File
import ru.cyvezo.transport.App

/**
 * Names of the SharedPreferences files that hold per-region data. The account of the user
 * ("id", "email", "city", names, notification flags) lives in one file per region group; the
 * virtual cards (card sets, card data, IVs, widgets) live in one file per region group and region.
 */
object SettingsKeys {
    /** For example group 3 gives "settings_3". */
    @JvmStatic
    fun getRegionalSettingsGroupName(regionGroup: Int): String = "settings_$regionGroup"

    /** For example group 3 and region 52 give "virtual_card_3_52". */
    @JvmStatic
    fun getRegionalVCardGroupName(regionGroup: Int, regionId: Int): String =
        "${vCardGroupPrefix(regionGroup)}$regionId"

    /**
     * Empties the virtual-card files of every region of the current region group, the account
     * that clearUserData signs out. clearUserData zeroes the region id before it calls this, so
     * the files are found by name in the preferences folder rather than by the current region.
     */
    @JvmStatic
    fun clearUserVCardData() {
        val prefix = vCardGroupPrefix(SecureSettings.regionGroup)
        val names = LinkedHashSet<String>()
        if (SecureSettings.regionId != 0) {
            names.add(getRegionalVCardGroupName(SecureSettings.regionGroup, SecureSettings.regionId))
        }
        File(App.appContext.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach { file ->
            if (file.name.startsWith(prefix) && file.name.endsWith(".xml")) {
                names.add(file.name.removeSuffix(".xml"))
            }
        }
        for (name in names) {
            val editor = App.appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            editor.clear()
            editor.commit()
        }
    }

    private fun vCardGroupPrefix(regionGroup: Int): String = "virtual_card_${regionGroup}_"
}
