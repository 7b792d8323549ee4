/*
 * Looks up a card's id by its number through the view model's card directory and hands it back
 * through a shared reference holder.
 */
package app.ui

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.fragment.VirtualCardViewModel

class CardByNumberLookupJob(
    private val resultHolder: Ref.ObjectRef<Any?>,
    private val model: VirtualCardViewModel,
    private val cardNumber: String
) {
    suspend fun run() {
        try {
            // On an exception, element keeps its prior value.
            resultHolder.element = model.repository.cardDirectory.findCardVidByNumber(cardNumber)
        } catch (e: Exception) {
            // a failed lookup leaves the result unset
        }
    }
}
