package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** The signed-in user's favourite cards; every change answers the whole list in its order. */
class FavoritesRepository(private val api: ApiClient) {
    suspend fun getFavoriteCards(): List<FavoriteCardItem> =
        api.get<List<FavoriteCardItem>>("favorites", type<List<FavoriteCardItem>>()).require()

    /** Adds the card, or renames and recolours it when it is already a favourite. */
    suspend fun addFavoriteCard(number: String, color: Int?, name: String?): List<FavoriteCardItem> =
        api.post<List<FavoriteCardItem>>(
            "favorites",
            mapOf("number" to number.filter { !it.isWhitespace() }, "color" to color, "name" to name),
            type<List<FavoriteCardItem>>()
        ).require()

    suspend fun deleteFavoriteCard(number: String): List<FavoriteCardItem> =
        api.delete<List<FavoriteCardItem>>("favorites/${number.filter { !it.isWhitespace() }}", type<List<FavoriteCardItem>>()).require()

    /** Puts the favourites in the order of numbers; numbers not listed keep their order after them. */
    suspend fun orderFavoriteCards(numbers: List<String>): List<FavoriteCardItem> =
        api.put<List<FavoriteCardItem>>("favorites/order", mapOf("numbers" to numbers), type<List<FavoriteCardItem>>()).require()
}
