/*
 * Fetches profile info for cardNumber, turns it into a card profile and stores that in
 * result.element; a null cardNumber throws.
 */
package app.background

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity

suspend fun CardProfileLoadCoroutine(
    activity: CardWidgetConfigureActivity,
    cardNumber: String?,
    result: Ref.ObjectRef<Any?>
) {
    result.element = activity.cardWorker.getCardProfile(
        activity.cardWorker.getCardProfileInfo(cardNumber!!),
    )
}
