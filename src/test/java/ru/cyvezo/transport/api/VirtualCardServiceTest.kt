/*
 * Runs one virtual card through its lifecycle on the service: profiles and colours, a paid issue,
 * payment, the user's card list, status checks, removal and restore. The test swaps in a
 * CityExport built on MemoryStorage before signIn, so the statuses written by checkCards can be
 * read back from plain maps. An issue reports status 1 until its payment url is posted to, and 200
 * afterwards.
 */
package ru.cyvezo.transport.api

import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.virtualcard.CardStorage

@RunWith(RobolectricTestRunner::class)
class VirtualCardServiceTest : BackendTestBase() {

    /** Card storage in memory, to see what the status check writes. */
    class MemoryStorage : CardStorage {
        /**
         * Last status for each card vid; its key set doubles as the user's card list.
         */
        val statuses = HashMap<String, Int>()
        /**
         * Time of the last status update for each vid, in milliseconds since the epoch.
         */
        val times = HashMap<String, Long>()
        override fun getUserCardsList(): List<String> = statuses.keys.toList()
        /**
         * Removal drops only the status entry, which is enough to take the vid out of
         * getUserCardsList.
         */
        override fun removeCard(vid: String) {
            statuses.remove(vid)
        }
        /**
         * A vid with no entry reads as 0, and the same holds for its time below, so the later
         * asserts can tell that a write happened.
         */
        override fun getCardLastStatus(vid: String): Int = statuses[vid] ?: 0
        override fun getCardLastStatusTime(vid: String): Long = times[vid] ?: 0L
        override fun updateCardLastStatus(vid: String, status: Int) {
            statuses[vid] = status
        }
        override fun updateCardLastStatusTime(vid: String) {
            times[vid] = System.currentTimeMillis()
        }
    }

    @Test
    fun aPaidIssueCreatesACardWhoseStatusIsStored() = runBlocking {
        val storage = MemoryStorage()
        // cityExport is reassigned before signIn and before service() is taken, so the service
        // below is the one over this storage.
        cityExport = CityExport(context, storage)
        signIn()
        val service = cityExport.virtualCards.service()
        assertEquals(listOf(1, 2, 5, 4), service.getProfiles().map { it.id })
        assertEquals("FB8C00", service.getCardColor(3).default)

        val operation = service.issueCard(1, 2, "Anna", "Smirnova")
        assertEquals(5000, operation.price)
        assertEquals(1, service.getIssue(operation.id).status)
        // Posting an empty form to the operation's url completes the payment; the response is
        // closed unread, and the next getIssue must report 200.
        OkHttpClient().newCall(Request.Builder().url(operation.url!!).post(FormBody.Builder().build()).build()).execute().close()
        val issued = service.getIssue(operation.id)
        assertEquals(200, issued.status)

        // The existing card V-0001 stays first, and the newly issued vid follows it.
        assertEquals(listOf("V-0001", issued.vid), service.checkUser().cards)
        val statuses = service.checkCards(listOf(issued.vid!!, "V-unknown"))
        // An unknown vid gets 404 in the same batch rather than failing the call, and the issued
        // card's 200 is also written to storage with a timestamp.
        assertEquals(listOf(200, 404), statuses.map { it.status })
        assertEquals(200, storage.getCardLastStatus(issued.vid!!))
        assertTrue(storage.getCardLastStatusTime(issued.vid!!) > 0)

        service.removeCard(issued.vid!!)
        assertEquals(listOf("V-0001"), service.checkUser().cards)
        // Restoring by card number brings back the same vid that was removed.
        assertEquals(issued.vid, service.restoreCard(issued.number!!).vid)
    }
}
