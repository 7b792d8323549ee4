/*
 * Runs the card repository and the card options repository against the backend's data for card
 * 9643000000000001: balances by sector, an unknown number, trips and options.
 */
package ru.cyvezo.transport.api

import app.api.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardRepositoryTest : BackendTestBase() {

    @Test
    fun checkingAKnownCardAnswersEachSectorWithItsBalance() = runBlocking {
        // The number is given with spaces, but the wallet state holds it without them; the answer
        // maps sector ids, as the strings "1" and "2", to each sector's wallet.
        val result = cityExport.repository.checkCard("9643 0000 0000 0001")
        assertEquals(setOf("1", "2"), result.keys)
        val wallet = result["1"]!!
        assertEquals("9643000000000001", wallet.state.number)
        assertEquals(1, wallet.state.sector)
        assertTrue(wallet.state.balance!! > 0)
        assertEquals(10000, wallet.operations!!.first().min)
    }

    @Test
    fun anUnknownCardNumberGetsTheNotFoundStatus() = runBlocking {
        try {
            // A well-formed number that is absent from the backend's data makes checkCard throw an
            // ApiException with code 7 rather than return an empty map.
            cityExport.repository.checkCard("9643 9999 9999 9999")
            fail("an unknown card must not be answered")
        } catch (e: ApiException) {
            assertEquals(7, e.code)
        }
    }

    @Test
    fun tripsAndOptionsComeForTheCard() = runBlocking {
        val trips = cityExport.repository.getTrips("9643000000000001", 2)
        assertEquals(listOf("7", "12"), trips.map { it.route })
        // Options are also keyed by sector id: in the backend's data, sector 1 has sync 1 and
        // sector 2 has sync 0.
        val options = cityExport.cardOptionsRepository.getCardOptions(0, null, "9643000000000001")
        assertEquals(1, options["1"]!!.sync)
        assertEquals(0, options["2"]!!.sync)
    }
}
