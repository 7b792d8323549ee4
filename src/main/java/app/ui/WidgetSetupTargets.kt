package app.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity

/**
 * The shortcut widget's set-up (the callback dispatcher's kind 17) reads the chosen card's profile
 * id into [currentItem] before it draws the widget.
 */
class CardInfoLoadCoroutine(
    val activity: CardWidgetShortcutConfigureActivity,
    val card: String?,
    val currentItem: Ref.IntRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        currentItem.element = activity.cardWorker().getCardProfileInfo(card!!)
    }
}

/** The widgets' drawing (helpers.WidgetViews) under the name the shortcut set-up calls. */
typealias CardWidgetUpdater = helpers.WidgetViews

/** The worker's list of the user's cards under the name the shortcut set-up reads. */
val ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker.userCardsList get() = getUserCardsList()
