package ru.cyvezo.transport.virtualcard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

/**
 * Dynamic launcher shortcuts of the user's virtual cards, one per card (id "vcard-<vid>"). A
 * shortcut opens the app with the extra "shortcut" set to the card's vid, which the main activity
 * selects when it is one of the user's saved cards ("virtual-card-user-set" of the region's
 * virtual-card preferences, numbers joined by "|"). Shortcut failures are logged and ignored.
 */
object VirtualCardShortcutHelper {

    private const val ID_PREFIX = "vcard-"
    private const val EXTRA_SHORTCUT = "shortcut"
    private const val ICON_SIZE = 96

    /** Adds the card's shortcut, or replaces the one it already has. */
    @JvmStatic
    fun addWithReplaceToShortcuts(info: VirtualCardShortcutInfo) {
        try {
            if (!FeatureFlags.isShortcutEnabled()) return
            val context = App.appContext
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
            launch.action = Intent.ACTION_VIEW
            launch.putExtra(EXTRA_SHORTCUT, info.vid)
            val label = info.name?.ifEmpty { null } ?: info.number ?: return
            val shortcut = ShortcutInfoCompat.Builder(context, ID_PREFIX + info.vid)
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(IconCompat.createWithBitmap(icon(info.defaultColor)))
                .setIntent(launch)
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "SHORTCUT", "add ${e.message}")
        }
    }

    @JvmStatic
    fun removeFromShortcuts(vid: String) {
        try {
            ShortcutManagerCompat.removeDynamicShortcuts(App.appContext, listOf(ID_PREFIX + vid))
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "SHORTCUT", "remove ${e.message}")
        }
    }

    /**
     * Drops the shortcuts whose card is no longer one of the user's saved cards of the current
     * region, and all of them while virtual cards or shortcuts are off.
     */
    @JvmStatic
    fun checkShortcuts() {
        try {
            val context = App.appContext
            val saved = context.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                Context.MODE_PRIVATE
            ).getString("virtual-card-user-set", null)?.split("|")?.toSet() ?: emptySet()
            val enabled = FeatureFlags.isVirtualCardEnabled() && FeatureFlags.isShortcutEnabled()
            val stale = ShortcutManagerCompat.getDynamicShortcuts(context)
                .filter { it.id.startsWith(ID_PREFIX) }
                .filter { !enabled || it.intent.getStringExtra(EXTRA_SHORTCUT) !in saved }
                .map { it.id }
            if (stale.isNotEmpty()) ShortcutManagerCompat.removeDynamicShortcuts(context, stale)
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "SHORTCUT", "check ${e.message}")
        }
    }

    /** A filled circle of the card colour; an unusable colour gives grey. */
    private fun icon(hex: String?): Bitmap {
        val color = try {
            Color.parseColor("#$hex")
        } catch (e: Exception) {
            Color.GRAY
        }
        val bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        Canvas(bitmap).drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f, paint)
        return bitmap
    }
}
