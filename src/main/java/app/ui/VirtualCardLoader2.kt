/*
 * Asks the virtual card service to load one card only when its id is absent from loadedCards, with
 * a null map counting as empty, then clears the loading flag.
 */
package app.ui

import ru.cyvezo.transport.fragment.VirtualCardViewModel

class VirtualCardLoader2(
    private val viewModel: VirtualCardViewModel,
    private val cardId: Int
) {
    suspend fun load() {
        try {
            val existingCard = (viewModel.loadedCards.value ?: HashMap<Int, Any>())[cardId]
            // Only request the card when it has not been loaded yet
            if (existingCard == null) {
                val cardData = viewModel.repository.virtualCards.getService()
                val optionId = listOf(cardId)
                cardData.loadCards(optionId)
            }
        } catch (e: Exception) {
            // A failure returns here, so the loading flag is left as it was.
            return
        }
        try {
            viewModel.setLoading(false)
        } catch (e: Exception) {
        }
    }
}
