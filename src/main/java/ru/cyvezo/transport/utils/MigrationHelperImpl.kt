package ru.cyvezo.transport.utils

import android.content.Context
import app.settings.SecureSettings

/**
 * Tells whether stored data needs moving to the current layout. The account of the user lives in
 * the preference file of its region group (SettingsKeys.getRegionalSettingsGroupName); an account
 * id found only in the common "settings" file comes from the older layout and has to be migrated.
 */
class MigrationHelperImpl(context: Context) {

    private val appContext: Context = context.applicationContext ?: context

    fun checkMigrateRequired(): Boolean {
        return try {
            val common = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val regional = appContext.getSharedPreferences(
                SettingsKeys.getRegionalSettingsGroupName(SecureSettings.regionGroup),
                Context.MODE_PRIVATE
            )
            common.contains("id") && !regional.contains("id")
        } catch (e: Exception) {
            false
        }
    }
}
