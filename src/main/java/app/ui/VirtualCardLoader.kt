/*
 * Refreshes one virtual card in the card store and flags the view model when the card can then be
 * found.
 */
package app.ui

import ru.cyvezo.transport.fragment.VirtualCardViewModel

class VirtualCardLoader(
    private val cardId: Int,
    private val model: VirtualCardViewModel,
) {
    suspend fun load() {
        // Each step is best-effort: a failure ends the load without reporting it
        val cardInfo = try {
            model.repository.cardStoreProvider.getStore()
        } catch (e: Exception) {
            return
        }

        try {
            val cardIds = listOf(cardId)
            // updateCards takes a list; here it holds only this card's id.
            cardInfo.updateCards(cardIds)
        } catch (e: Exception) {
            return
        }

        try {
            val card = model.findCard(cardId)
            // cardUpdated is set only when the card is found; a missing card leaves it untouched.
            if (card != null) {
                model.cardUpdated.value = true
            }
        } catch (e: Exception) {
            // ignored
        }
    }
}
