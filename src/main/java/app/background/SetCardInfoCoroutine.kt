package app.background

import ru.cyvezo.transport.activity.SharedCardInfoViewModel

/**
 * Runs once a checked card is set on the shared card state: the user's favourite cards are read
 * again, so the balance page knows whether to offer them. A failed read (no account, no network)
 * leaves the last list.
 */
class SetCardInfoCoroutine(private val model: SharedCardInfoViewModel) {
    suspend fun run() {
        try {
            model.favoritesLiveData.value = model.cityExport.favorites.getFavoriteCards()
        } catch (e: Exception) {
        }
    }
}
