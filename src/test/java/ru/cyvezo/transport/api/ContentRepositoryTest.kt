/*
 * Tests the content repositories against the local backend: news paging and read marks, FAQ order,
 * banners, services, region info and ticket checks. News pages come back pinned first and without
 * descriptions, so the full text needs getNews.
 */
package ru.cyvezo.transport.api

import app.ui.NewsRefreshCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentRepositoryTest : BackendTestBase() {

    @Test
    fun newsArePagedPinnedFirst() = runBlocking {
        val first = cityExport.news.loadNews(0, 5)
        // Item 3 leads the page ahead of the newer ids 11 down to 8, so pinned items come first;
        // 11 items give pages of 5, 5 and 1.
        assertEquals(listOf(3, 11, 10, 9, 8), first.map { it.id })
        assertNull(first[0].description)
        assertEquals(5, cityExport.news.loadNews(1, 5).size)
        assertEquals(1, cityExport.news.loadNews(2, 5).size)
        assertTrue(cityExport.news.getNews(3).description!!.contains("news item 3"))
    }

    @Test
    fun aReadItemOfALaterNewsPageStaysReadWhenTheFirstPageIsLoadedAgain() = runBlocking {
        // Posts PAGE_SIZE new items straight to the server, so items that were on the first page
        // move to the second.
        repeat(NewsRefreshCoroutine.PAGE_SIZE) {
            val connection = java.net.URL("http://127.0.0.1:${server.address.port}/news").openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { out -> out.write("{\"region\":1,\"title\":\"Notice $it\"}".toByteArray()) }
            connection.inputStream.close()
        }
        NewsRefreshCoroutine.loadNewsPage(cityExport, 0)
        val later = NewsRefreshCoroutine.loadNewsPage(cityExport, 1).first()
        // Reloading page 0 after the mark must not clear the read flag of an item that sits on
        // page 1.
        NewsRefreshCoroutine.markRead(later.id)
        NewsRefreshCoroutine.loadNewsPage(cityExport, 0)
        assertTrue(NewsRefreshCoroutine.loadNewsPage(cityExport, 1).single { it.id == later.id }.read)
    }

    @Test
    fun faqBannersServicesAndInfoOfTheRegion() = runBlocking {
        assertEquals(listOf(3, 1, 2), cityExport.faq.loadFaq().map { it.id })
        assertEquals(
            listOf("https://cdn.example/banners/pass.png", "https://cdn.example/banners/virtual.png"),
            cityExport.bannerService.fetchBanners(cityExport.api.language, cityExport.api.cityId, 0)
        )
        assertEquals(3, cityExport.serviceRepository.loadServices().size)
        // Region info is empty until load fetches it for the language; after that, convert returns
        // text containing the region's name.
        assertEquals("", cityExport.tagHelper.convert("en"))
        cityExport.tagHelper.load("en")
        assertTrue(cityExport.tagHelper.convert("en").contains("Central Region"))
    }

    @Test
    fun ticketsAreCheckedByCode() = runBlocking {
        // Code T-0001 is valid, while T-0002 and an unknown code are not.
        assertTrue(cityExport.runTicket(null, 0, "T-0001").valid)
        assertEquals(false, cityExport.runTicket(listOf("x"), 1, "T-0002").valid)
        assertEquals(false, cityExport.runTicket(null, 2, "nope").valid)
    }
}
