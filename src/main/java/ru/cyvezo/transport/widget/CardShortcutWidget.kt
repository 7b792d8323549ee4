/*
 * Renders home-screen shortcut widgets that each show one of the user's virtual cards. onReceive
 * turns a CARD_STATUS_UPDATE broadcast into a full onUpdate of every instance of this provider.
 * onUpdate first forces the saved app language into the widget context. For each widget id it then
 * reads the card number stored under card-widget-shortcut-<id> in the region's card preferences,
 * finds that card through cardWorker, picks a background color and hands both to WidgetViews. A
 * missing mapping, or one naming a card the user no longer has, shows the empty widget and removes
 * the stale mapping; failures are caught per widget so one bad id does not stop the rest.
 */
package ru.cyvezo.transport.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import androidx.core.content.edit
import app.settings.AppConfig
import app.settings.DeviceUtils
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import java.util.Locale
import kotlinx.coroutines.runBlocking
import helpers.WidgetViews
import ru.cyvezo.transport.virtualcard.CardProfile
import app.settings.SecureSettings

@AndroidEntryPoint
class CardShortcutWidget : Hilt_CardShortcutWidget() {
    @Inject lateinit var cardWorker: VirtualCipurseCardWorker
    private val cardStatusUpdateAction = "CARD_STATUS_UPDATE"

    override fun onReceive(context: Context?, intent: Intent?) {
        // Must come first, because Hilt injects cardWorker inside the base onReceive. The base
        // call also dispatches the standard widget broadcasts to onUpdate.
        super.onReceive(context, intent)
        try {
            // The nullable equals returns false for a null intent or action, so only the custom
            // broadcast triggers the manual refresh.
            if (intent?.action.equals(cardStatusUpdateAction)) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context!!.packageName, CardShortcutWidget::class.java.name)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        } catch (e: Exception) { }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // If logging throws, every widget is left as it is.
        try { Log.d("widget_onReceive", "onReceive") } catch (e: Exception) { return }

        // Sets both the process default locale and the context configuration, so strings resolved
        // later for the widget follow the saved language.
        try { // default locale to widgets
            DeviceUtils.wrapContextWithLanguage(context)
            val locale: Locale = Locale(DeviceUtils.savedLanguage)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            context.resources.updateConfiguration(config,
                context.resources.displayMetrics) } catch (e: Exception) { }

        try { appWidgetIds.forEach { id -> run { // update all widgets
            try {

                val vid = App.appContext.getSharedPreferences(
                        SettingsKeys.getRegionalVCardGroupName(
                            AppConfig.regionGroup, AppConfig.regionId),
                        Context.MODE_PRIVATE).getString(
                    "card-widget-shortcut-${id}", ""
                )
                // An empty or missing mapping means the widget is not bound to a card;
                // return@forEach moves on to the next id.
                if (vid.isNullOrEmpty()) {
                    WidgetViews.showEmptyWidget(context, appWidgetManager, id)
                    return@forEach
                }
                val physicalCard = cardWorker.getUserCardsList().firstOrNull { cardWorker.getCardNumber(it) == vid }
                if (physicalCard == null) {
                    // commit = true writes synchronously, so the stale mapping is gone before the
                    // next refresh reads it.
                    App.appContext.getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(
                                AppConfig.regionGroup, AppConfig.regionId),
                            Context.MODE_PRIVATE).edit(commit = true) {
                        remove("card-widget-shortcut-${id}") }
                    WidgetViews.showEmptyWidget(context, appWidgetManager, id)
                    return@forEach
                }
                var cardProfile: CardProfile? = null
                // runBlocking holds the receiver's thread until the profile lookup finishes.
                runBlocking {
                    cardProfile = cardWorker.getCardProfile(physicalCard) }
                val cardInfo = cardWorker.getCardVisualInfo(physicalCard)
                // the card's own color wins; otherwise the palette entry picked for the card
                val background: String = try {
                        // Palette index 0 and any index outside the array both fall back to
                        // colors[0]. With five colors, index 3 picks colors[3] and index 7 picks
                        // colors[0].
                        cardWorker.getCardColor(physicalCard)?.let {
                                "#${it.default}" } ?: run {
                            val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                            if (cardInfo.color > 0 && cardInfo.color < colors.size) {
                                "#${DeviceUtils.toHexByte(colors[cardInfo.color])}"
                            } else "#${DeviceUtils.toHexByte(colors[0])}" }
                } catch (e: Exception) {
                    // Applies the same palette fallback when the color lookup throws. If this also
                    // throws, the per-widget catch logs it and the widget is not redrawn.
                    val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                    if (cardInfo.color > 0 && cardInfo.color < colors.size) {
                        "#${DeviceUtils.toHexByte(colors[cardInfo.color])}"
                    } else "#${DeviceUtils.toHexByte(colors[0])}"
                }
                WidgetViews.updateShortcutWidget(context, appWidgetManager, id, physicalCard, vid, background)
            } catch (e: Exception) {
                Log.d("widget_onReceive", "$id error: ${e.message}") }
        }}} catch (e: Exception) { }
    }

    override fun onEnabled(context: Context) { }

    override fun onDisabled(context: Context) { }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) { } }
