/*
 * Renders home-screen widgets that each show one virtual card's name, background color, optional
 * sector name and the state description of one sector. The broadcast path matches the shortcut
 * widget: CARD_STATUS_UPDATE triggers onUpdate for every instance of this provider. For each id,
 * onUpdate reads a card number and sector pair from the region's card preferences, resolves the
 * card and its sector state through cardWorker, and passes the result to updateCardWidget. Bad or
 * stale entries show the empty widget. super.onUpdate runs in a finally block after all ids are
 * handled, even when the loop throws.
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
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import dagger.hilt.android.AndroidEntryPoint
import helpers.WidgetViews as AuthSectorItemsDiv
import javax.inject.Inject
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import java.util.Locale
import kotlinx.coroutines.runBlocking
import app.settings.SecureSettings

@AndroidEntryPoint
class CardWidget : Hilt_CardWidget() {
    @Inject lateinit var cardWorker: VirtualCipurseCardWorker
    /**
     * This action string is public, unlike in the shortcut widget; both providers react to the
     * same action.
     */
    val cardStatusUpdateAction = "CARD_STATUS_UPDATE"

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        try {
            if (intent?.action.equals(cardStatusUpdateAction)) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context!!.packageName, CardWidget::class.java.name)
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
        try { Log.d("widget_onReceive", "onReceive")
        } catch (e: Exception) { super.onUpdate(context, appWidgetManager, appWidgetIds); return }

        try { // default locale to widgets
            DeviceUtils.wrapContextWithLanguage(context)
            val locale: Locale = Locale(DeviceUtils.savedLanguage)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            // Fixes the font scale at 1.0, so the system text-size setting does not change the
            // widget layout; the shortcut widget does not do this.
            config.fontScale = 1.0f
            context.resources.updateConfiguration(config,
            context.resources.displayMetrics) } catch (e: Exception) { }

        try {
            appWidgetIds.forEach { id -> run { // update all widgets
        try {

            val settings = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup, AppConfig.regionId)
            val group = App.appContext.getSharedPreferences(settings, Context.MODE_PRIVATE)
            val widgetData = group.getString("card-widget-${id}", "")

            // stored as "<card number>|<sector>"
            val config = widgetData?.split("|") ?: listOf()

            Log.d("widget_onReceive", "ID: $id | CONFIG = $config")

            // An unbound widget stores "", which splits into one empty element and so fails the
            // size check; "1234|2" gives card 1234 and sector 2.
            if (config.isEmpty() || config.size < 2) {
                AuthSectorItemsDiv.showEmptyWidget(context, appWidgetManager, id)
                return@forEach }

            val vid = config[0]
            // A non-numeric sector throws here; the per-widget catch logs it and leaves that
            // widget unchanged.
            val sector = config[1].toInt()

            // This may be null, and it is dereferenced with !! below; a null value then throws
            // into the per-widget catch.
            val sectorDescription = cardWorker.getCardStateDescription(vid, sector)
            val physicalCard = cardWorker.getUserCardsList().firstOrNull { cardWorker.getCardNumber(it) == vid }
            if (physicalCard == null) {
                App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(
                        AppConfig.regionGroup, AppConfig.regionId),
                    Context.MODE_PRIVATE).edit(commit = true) {
                    remove("card-widget-${id}") }
                AuthSectorItemsDiv.showEmptyWidget(context, appWidgetManager, id)
                return@forEach }

            AppLogger.log(DeviceUtils.logger, "widget_onReceive", "widgetId = $id")
            AppLogger.log(DeviceUtils.logger, "widget_onReceive", "vid = $physicalCard")

            var cardProfile: CardProfile? = null
            runBlocking {
                cardProfile = cardWorker.getCardProfile(physicalCard) }
            val cardInfo = cardWorker.getCardVisualInfo(physicalCard)
            // Name precedence is the card's own visual name, then a non-empty profile name, then
            // the app_name_project string.
            val vCard = if (cardInfo.name.isNotEmpty() ) cardInfo.name else
                cardProfile?.name?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.app_name_project)

            // the card's own color wins; otherwise the palette entry picked for the card
            val background: String = try {
                // Uses the same color rule as the shortcut widget: the card's own color first.
                // Otherwise it takes the palette entry at cardInfo.color when that index is
                // between 1 and size - 1, else colors[0].
                cardWorker.getCardColor(physicalCard)?.let {
                    "#${it.default}" } ?: run {
                    val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                    if (cardInfo.color > 0 && cardInfo.color < colors.size) {
                        "#${DeviceUtils.toHexByte(colors[cardInfo.color])}"
                } else "#${DeviceUtils.toHexByte(colors[0])}" }
            } catch (e: Exception) {
                val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                if (cardInfo.color > 0 && cardInfo.color < colors.size) {
                    "#${DeviceUtils.toHexByte(colors[cardInfo.color])}"
                } else "#${DeviceUtils.toHexByte(colors[0])}"
            }

            // the sector name is shown only when the card has data in more than one sector
            var sectorName: String? = ""
            // Otherwise each configured sector is queried and the non-null descriptions are
            // counted. With sectors 1, 2 and 3 configured and a description only for 2, the count
            // is 1 and the name stays empty. With no sectors configured, the name also stays
            // empty.
            if (FeatureFlags.getCardSectors().size != 1) {
                val sectorsIds = FeatureFlags.getCardSectors().map { it.sector }
                val additionalSectors = sectorsIds.mapNotNull { sectorNumber -> run {
                    cardWorker.getCardStateDescription(vid, sectorNumber) }}
                sectorName = (
                    if (additionalSectors.size > 1) FeatureFlags.getCardSectors().find { it.sector == sector }?.name
                    else ""
                ) }
            // sectorName is null only when several sectors are described and the configured entry
            // for the stored sector is missing or has no name; the description's own sector name
            // is used instead.
            if (sectorName == null) {
                sectorName = sectorDescription!!.sectorName
            }

            AuthSectorItemsDiv.updateCardWidget(context, appWidgetManager, id,
                physicalCard, vid, vCard, background, sectorName, sectorDescription!!.stateDescription) } catch (e: Exception) {
                // Errors are logged per widget and the loop continues with the next id.
                Log.d("widget_onReceive", "$id error: ${e.message}") } }}
        } catch (e: Exception) {
        } finally { super.onUpdate(context, appWidgetManager, appWidgetIds) } }

    override fun onEnabled(context: Context) { }

    override fun onDisabled(context: Context) { }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) { } }
