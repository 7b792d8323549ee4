package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.info.CityInfo
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Cities of the current region with their support contacts; getCityInfo reads the last load. */
class CityRepository(private val api: ApiClient) {
    /** The cities of the last load. */
    @Volatile
    var cities: List<CityInfo> = emptyList()
        private set

    suspend fun loadCities(language: String = api.language): List<CityInfo> {
        val loaded = api.get<List<CityInfo>>("regions/${api.regionId}/cities", type<List<CityInfo>>(), mapOf("lang" to language)).require()
        cities = loaded
        return loaded
    }

    /** The current city among the loaded ones, else the first loaded; null before any load. */
    fun getCityInfo(): CityInfo? {
        val loaded = cities
        val cityId = api.cityId
        return loaded.firstOrNull { it.id == cityId } ?: loaded.firstOrNull()
    }
}
