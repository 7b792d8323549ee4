/*
 * Refreshes stored card field labels at most once a day. A timestamp in private SharedPreferences
 * gates the work; the file is named from the region group and region, and the key ends with the
 * saved language. When the timestamp has expired, the labels of all personal card fields are
 * collected and passed to the card info DAO, and then the model reloads its cards.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.SecureSettings
import ru.cyvezo.transport.App

internal class PersonalCardFieldsUpdater(private val model: VirtualCardViewModel) {
    // Refreshes the stored personal card field labels at most once a day
    suspend fun update() {
        try {
            val prefName =
                SettingsKeys.getRegionalVCardGroupName(
                    SecureSettings.regionGroup,
                    AppConfig.regionId
                )
            val key = "personal-card-update-fields_" + DeviceUtils.savedLanguage
            val prefs: SharedPreferences = App.appContext.getSharedPreferences(
                prefName, Context.MODE_PRIVATE
            )
            val lastUpdateTs = prefs.getLong(key, 0)
            val currentTs = System.currentTimeMillis()
            // Because of abs, a stored time up to a day in the future also counts as recent. For
            // example, last 1,000 and now 86,400,999 differ by 86,399,999 ms, which is under
            // 86,400,000, so it returns.
            if (abs(currentTs - lastUpdateTs) < TimeUnit.DAYS.toMillis(1)) {
                return
            }
            val prefNameForWrite =
                SettingsKeys.getRegionalVCardGroupName(
                    SecureSettings.regionGroup,
                    AppConfig.regionId
                )
            val keyForWrite = "personal-card-update-fields_" + DeviceUtils.savedLanguage
            val editor: SharedPreferences.Editor =
                App.appContext
                    .getSharedPreferences(prefNameForWrite, Context.MODE_PRIVATE).edit()
            // The timestamp is committed before the labels are gathered. If anything below throws,
            // the catch drops it and the next run still waits a day.
            editor.putLong(keyForWrite, currentTs).commit()
            val labels = ArrayList<String?>()
            val details =
                model.personalCardInfo.value
            // A null map counts as empty. Labels are de-duplicated in first-seen order, and a null
            // label is kept once.
            for (detail in (details ?: HashMap()).values) {
                for (field in detail.fields) {
                    val label = field.label
                    if (!labels.contains(label)) labels.add(label)
                }
            }
            val cardInfo = model.repository.storage.getCardInfoDao()
            cardInfo.updateFieldLabels(labels)
            model.refreshCards()
        } catch (e: Exception) {
        }
    }
}
