package ru.cyvezo.transport.api.models.banner

/** A banner of a city: picture address, link, weight for ordering and last change time. */
data class BannerListItem(
    val id: Int,
    val title: String,
    val subtitle: String,
    val picture: String,
    val url: String,
    val updated: String,
    val weight: Int = 0
)
