package app.ui

import android.appwidget.AppWidgetManager
import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity

/*
 * What the shortcut widget's set-up branch of the callback dispatcher (kind 17) calls. That
 * set-up screen is never started in this version, so these hold only the calls it makes.
 */
class CardInfoLoadCoroutine(
    val activity: CardWidgetShortcutConfigureActivity,
    val card: String?,
    val currentItem: Ref.IntRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

object CardWidgetUpdater {
    fun updateShortcutWidget(context: Context, manager: AppWidgetManager, widgetId: Int, card: String, number: String, color: String) {}
}

/** The worker's list of the user's cards under the name the shortcut set-up reads. */
val ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker.userCardsList get() = getUserCardsList()
