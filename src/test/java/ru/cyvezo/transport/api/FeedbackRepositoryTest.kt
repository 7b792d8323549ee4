/*
 * Sends feedback with a four-byte attachment, then reads the server's feedback list to check what
 * was stored.
 */
package ru.cyvezo.transport.api

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackRepositoryTest : BackendTestBase() {

    @Test
    fun feedbackIsRecordedWithItsAttachment() = runBlocking {
        val id = cityExport.repository.sendFeedback("The validator on route 12 is broken", "Validators", "rider@example.com",
            "9643000000000001", byteArrayOf(1, 2, 3, 4))
        assertEquals(1, id)

        // A plain OkHttp GET on /feedback bypasses the app's client; the first item in "data" is
        // this feedback, and its attachment_size matches the four bytes sent.
        val recorded = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/feedback").build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
            .getAsJsonArray("data")[0].asJsonObject
        assertEquals("Validators", recorded["topic"].asString)
        assertEquals("9643000000000001", recorded["card"].asString)
        assertEquals(4, recorded["attachment_size"].asInt)
    }
}
