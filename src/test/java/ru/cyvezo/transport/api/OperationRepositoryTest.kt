/*
 * Tests top-up operations against the local backend: a new operation stays at status 1 and leaves
 * the balance unchanged after its payment page is fetched, and a signed-in user's history is paged
 * newest first.
 */
package ru.cyvezo.transport.api

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperationRepositoryTest : BackendTestBase() {

    @Test
    fun aTopUpStaysPendingAndUnpaidAfterItsPaymentPage() = runBlocking {
        val number = "9643000000000001"
        val before = cityExport.repository.checkCard(number)["1"]!!.state.balance!!

        val created = cityExport.operationRepository.createOperation(number, 1, 1, 25000)
        assertEquals(1, cityExport.operationRepository.getOperation(created.id).status)

        // The payment page the app would open in a WebView: the stand-in has no billing.
        val page = OkHttpClient().newCall(Request.Builder().url(created.url!!).build()).execute().use { it.body!!.string() }

        // The page reports the operation as not paid, and the status, the balance and the pending
        // list from checkOperations all stay as they were.
        assertTrue(page.contains("Not paid"))
        assertEquals(1, cityExport.operationRepository.getOperation(created.id).status)
        assertEquals(before, cityExport.repository.checkCard(number)["1"]!!.state.balance)
        assertEquals(listOf(created.id), cityExport.operationRepository.checkOperations(listOf(number)).map { it.id })
    }

    @Test
    fun historyIsPagedNewestFirstForTheSignedInUser() = runBlocking {
        // History needs the user from signIn. Page 0 of size 2 is full and page 1 holds only
        // operation 2, so three operations exist, and the one just created, at status 1, comes
        // first.
        signIn()
        val methods = cityExport.paymethodRepository.loadPaymethods()
        cityExport.operationRepository.createOperation("9643000000000001", 1, 1, 10000, methods.first().id)
        val first = cityExport.operationRepository.getOperations(0, 2)
        assertEquals(2, first.size)
        assertEquals(1, first[0].status)
        assertEquals(listOf(2), cityExport.operationRepository.getOperations(1, 2).map { it.id })
        // The filter "202403" narrows the result to operation 2 alone.
        assertEquals(listOf(2), cityExport.operationRepository.getOperations(0, 10, listOf("202403")).map { it.id })
    }
}
