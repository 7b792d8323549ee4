package ru.cyvezo.transport.api.models.trip

/**
 * A ride made with a card. unit 0 means amount is money in kopecks, 2 a free ride, other values a
 * ride counted on a pass; transport is the vehicle kind (1 bus, 2 subway, 3 tram ...).
 */
data class TripItem(
    val time: String,
    val route: String,
    val unit: Int,
    val amount: Int,
    val transport: Int
)
