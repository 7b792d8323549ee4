/*
 * Checks region, map, city and configuration calls against the backend that BackendTestBase sets
 * up. Calls go either through a RegionsHelper's apiClient or through the repositories of the
 * inherited cityExport. Each test wraps its suspend calls in runBlocking, so JUnit sees a plain
 * blocking method. A status of 0 is the value each raw response is expected to carry on success.
 */
package ru.cyvezo.transport.api

import android.content.Context
import helpers.RegionsHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegionRepositoryTest : BackendTestBase() {

    @Test
    fun regionsLoadThroughTheStartUpApi() = runBlocking {
        val response = RegionsHelper(context).apiClient.getRegions()
        assertEquals(0, response.status)
        // data and regions are nullable, so !! makes a missing payload fail with a
        // NullPointerException instead of a misleading comparison; the ids must also arrive in the
        // order 1, 2.
        assertEquals(listOf(1, 2), response.data!!.regions!!.map { it.id })
        assertEquals(2, response.data!!.regions!![1].group)
    }

    @Test
    fun mapsCitiesAndMapSupportOfARegion() = runBlocking {
        val maps = cityExport.mapRepository
        assertEquals(listOf("Northport", "Eastfield"), maps.getMaps(1, "en").map { it.name })
        // Both region ids 1 and 2 report map support for English.
        assertTrue(maps.checkMapSupport(1, "en"))
        assertTrue(maps.checkMapSupport(2, "en"))
        assertEquals(3, maps.getMap(101, "en").tags.size)
        assertEquals(2, maps.getRegions("en").size)

        // getCityInfo is read only after loadCities has run on the same repository.
        cityExport.cityRepository.loadCities()
        assertEquals("8 (800) 555-01-01", cityExport.cityRepository.getCityInfo()!!.phone)
    }

    @Test
    fun aRegionCodeSelectsThatRegion() = runBlocking {
        // The code "23" resolves to region id 2, and the load also writes the region and its group
        // into the "settings" preferences.
        assertEquals(2, cityExport.regionRepository.loadRegion("23").id)
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The default of 0 is not a valid expected value, so a key that was never written fails
        // here.
        assertEquals(2, settings.getInt("region", 0))
        assertEquals(2, settings.getInt("region-group", 0))
        assertEquals(listOf("Southbay", "Westcliff"), cityExport.cityRepository.loadCities().map { it.name })
    }

    @Test
    fun configurationAndPushTokenRegistration() = runBlocking {
        val api = RegionsHelper(context).apiClient
        assertEquals(listOf(1, 2), api.loadConfig().data!!.cardMode)
        assertEquals(0, api.getDefaultConfig().status)
        assertEquals("8 (800) 555-01-01", api.getAdditionalConfig().data!!["support_phone"])
        val registration = api.getDeviceToken("push-token-1")
        assertEquals(0, registration.status)
        // The device id returned by the push token registration equals the one a new ApiClient on
        // the same context reports, so the id is not tied to the client instance that registered.
        assertEquals(registration.data!!.deviceId, ApiClient(context).deviceId)
    }
}
