/*
 * Checks how the API client's base URL follows the "api_url" setting, and what error a request
 * raises once the local backend server has stopped.
 */
package ru.cyvezo.transport.api

import android.content.Context
import app.api.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest : BackendTestBase() {

    @Test
    fun theBaseUrlFollowsTheApiUrlSetting() {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // With the setting removed, the client falls back to its default URL; the next value, set
        // without a trailing slash, comes back with one added.
        settings.edit().remove("api_url").commit()
        assertEquals("http://localhost:8089/", cityExport.api.baseUrl)
        settings.edit().putString("api_url", "http://127.0.0.1:9/base").commit()
        assertEquals("http://127.0.0.1:9/base/", cityExport.api.baseUrl)
    }

    @Test
    fun aServerThatDoesNotAnswerGivesTheUnreachableStatus() = runBlocking {
        // Stopping the server before the call makes the connection fail, and checkCard then throws
        // an ApiException with code -2 instead of returning.
        server.stop(0)
        try {
            cityExport.repository.checkCard("9643000000000001")
            fail("nothing listens any more")
        } catch (e: ApiException) {
            assertEquals(-2, e.code)
        }
    }
}
