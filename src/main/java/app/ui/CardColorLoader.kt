/*
 * Suspend function object that fetches a card color for cardId through the view model's repository
 * API and stores it in colorRef. Any failure, including a null cardId, leaves colorRef unchanged.
 */
package app.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.CardColor

class CardColorLoader(
    val colorRef: Ref.ObjectRef<CardColor?>,
    val viewModel: VirtualCardViewModel,
    val cardId: Int?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            colorRef.element = viewModel.repository.api.getCardColor(cardId!!)
        } catch (e: Exception) { }
    }
}
