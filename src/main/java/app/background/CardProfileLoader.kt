/*
 * Resolves profile info for cardType and then fetches the profile with it, both through
 * cardWorker. The result goes into resultRef so the caller can read it after load returns.
 */
package app.background

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity

class CardProfileLoader(
    private val activity: CardWidgetConfigureActivity,
    private val cardType: String,
    private val resultRef: Ref.ObjectRef<Any?>
) {

    // Загружает профиль карты и кладёт результат в resultRef.
    suspend fun load() {
        resultRef.element = activity.cardWorker().getCardProfile(
            activity.cardWorker().getCardProfileInfo(cardType)
        )
    }
}
