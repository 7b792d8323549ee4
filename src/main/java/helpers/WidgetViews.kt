package helpers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import ru.cyvezo.transport.R

/**
 * Draws the home-screen widgets (CardWidget, CardShortcutWidget) with RemoteViews. A widget with a
 * card opens the app on that card (the "shortcut" extra the main activity reads, set to the card
 * vid); an empty one opens the app to choose a card.
 */
object WidgetViews {

    private const val EXTRA_SHORTCUT = "shortcut"

    /** No card, or its card is gone: the widget asks for a card. */
    @JvmStatic
    fun showEmptyWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_card)
        views.setTextViewText(R.id.widget_card_name, context.getString(R.string.widget_choose_card))
        views.setViewVisibility(R.id.widget_card_number, View.GONE)
        views.setViewVisibility(R.id.widget_card_sector, View.GONE)
        views.setViewVisibility(R.id.widget_card_state, View.GONE)
        views.setInt(R.id.widget_card_root, "setBackgroundColor", Color.GRAY)
        launchIntent(context, widgetId, null)?.let { views.setOnClickPendingIntent(R.id.widget_card_root, it) }
        appWidgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * The card widget: the card's [name], its [cardNumber] and the state of one sector
     * ([sectorName] is empty when the card has one sector) on the card's [background] colour
     * ("#rrggbb"). [vid] is the card's id.
     */
    @JvmStatic
    fun updateCardWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        vid: String,
        cardNumber: String,
        name: String,
        background: String,
        sectorName: String?,
        stateDescription: String
    ) {
        val views = cardViews(context, widgetId, vid, cardNumber, name, background)
        views.setTextViewText(R.id.widget_card_sector, sectorName ?: "")
        views.setViewVisibility(R.id.widget_card_sector, if (sectorName.isNullOrEmpty()) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.widget_card_state, stateDescription)
        views.setViewVisibility(R.id.widget_card_state, View.VISIBLE)
        appWidgetManager.updateAppWidget(widgetId, views)
    }

    /** The shortcut widget: the card's number on its [background] colour, a tap opens the card. */
    @JvmStatic
    fun updateShortcutWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        vid: String,
        cardNumber: String,
        background: String
    ) {
        val views = cardViews(context, widgetId, vid, cardNumber, "", background)
        views.setViewVisibility(R.id.widget_card_name, View.GONE)
        views.setViewVisibility(R.id.widget_card_sector, View.GONE)
        views.setViewVisibility(R.id.widget_card_state, View.GONE)
        appWidgetManager.updateAppWidget(widgetId, views)
    }

    private fun cardViews(context: Context, widgetId: Int, vid: String, cardNumber: String, name: String, background: String): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_card)
        views.setTextViewText(R.id.widget_card_name, name)
        views.setViewVisibility(R.id.widget_card_name, View.VISIBLE)
        views.setTextViewText(R.id.widget_card_number, cardNumber)
        views.setViewVisibility(R.id.widget_card_number, View.VISIBLE)
        // A colour that does not parse leaves the layout's background.
        try {
            views.setInt(R.id.widget_card_root, "setBackgroundColor", Color.parseColor(background))
        } catch (e: IllegalArgumentException) {
        }
        launchIntent(context, widgetId, vid)?.let { views.setOnClickPendingIntent(R.id.widget_card_root, it) }
        return views
    }

    /** The app's launch intent, one request code per widget, with the card's vid when there is one. */
    private fun launchIntent(context: Context, widgetId: Int, vid: String?): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (vid != null) intent.putExtra(EXTRA_SHORTCUT, vid)
        return PendingIntent.getActivity(
            context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
