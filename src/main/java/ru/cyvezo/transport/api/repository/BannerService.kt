package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.banner.BannerListItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Banners of a city for this app version. */
class BannerService(private val api: ApiClient) {
    /** The banners of the city, heaviest first. */
    suspend fun fetchCityBanners(language: String, cityId: Int, versionCode: Int): List<BannerListItem> =
        api.get<List<BannerListItem>>(
            "banners", type<List<BannerListItem>>(),
            mapOf("region" to api.regionId, "city" to cityId, "lang" to language, "version" to versionCode)
        ).require()

    /** The picture addresses of the city's banners, heaviest first. */
    suspend fun fetchBanners(language: String, cityId: Int, versionCode: Int): List<String> =
        fetchCityBanners(language, cityId, versionCode).map { it.picture }
}
