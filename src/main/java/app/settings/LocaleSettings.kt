package app.settings

import android.content.Context
import ru.cyvezo.transport.App

/** The app's language: its code and a new choice, kept as the "language" of the "settings" file. */
object LocaleSettings {
    fun languageCode(): String = DeviceUtils.savedLanguage

    fun setLanguage(code: String) {
        App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", code).commit()
        DeviceUtils.cachedLanguage = null
    }
}
