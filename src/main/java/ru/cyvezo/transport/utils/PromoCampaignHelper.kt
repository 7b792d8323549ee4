/*
 * Holds the promo action names, time windows and parameter keys. It reads a stored state for an
 * action from the "settings" preferences under the key "promo-<action>" and parses it with Gson.
 */
package ru.cyvezo.transport.utils

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import ru.cyvezo.transport.App
import app.settings.DeviceUtils

object PromoCampaignHelper {
    private val ACTION_ISSUE = "issue"
    private val ACTION_TOPUP = "topup"

    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    private val TIME_ISSUE = TimeUnit.HOURS.toMillis(24)
    private val TIME_TOPUP = TimeUnit.HOURS.toMillis(24)

    private val PARAM_ACTION = "action"
    private val PARAM_CAMPAIGN = "campaign"
    private val PARAM_REFERRER = "referrer"

    val gson = Gson()

    fun getActionIssue() = ACTION_ISSUE
    fun getActionTopup() = ACTION_TOPUP

    fun loadPromoState(action: String) {
        try {
            val key  = "promo-$action"
            val json = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, "")
            // A missing or empty entry ends the load, and any read or parse exception is
            // swallowed.
            if (json.isNullOrEmpty()) return
            gson.fromJson(json, DeviceUtils::class.java) ?: throw NullPointerException()
        } catch (ignore: Exception) {}
    }
}
