package ru.cyvezo.transport.api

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
        assertEquals(listOf(3, 11, 10, 9, 8), first.map { it.id })
        assertNull(first[0].description)
        assertEquals(5, cityExport.news.loadNews(1, 5).size)
        assertEquals(1, cityExport.news.loadNews(2, 5).size)
        assertTrue(cityExport.news.getNews(3).description!!.contains("news item 3"))
    }

    @Test
    fun faqBannersServicesAndInfoOfTheRegion() = runBlocking {
        assertEquals(listOf(3, 1, 2), cityExport.faq.loadFaq().map { it.id })
        assertEquals(
            listOf("https://cdn.example/banners/pass.png", "https://cdn.example/banners/virtual.png"),
            cityExport.bannerService.fetchBanners(cityExport.api.language, cityExport.api.cityId, 0)
        )
        assertEquals(3, cityExport.serviceRepository.loadServices().size)
        assertEquals("", cityExport.tagHelper.convert("en"))
        cityExport.tagHelper.load("en")
        assertTrue(cityExport.tagHelper.convert("en").contains("Central Region"))
    }

    @Test
    fun ticketsAreCheckedByCode() = runBlocking {
        assertTrue(cityExport.runTicket(null, 0, "T-0001").valid)
        assertEquals(false, cityExport.runTicket(listOf("x"), 1, "T-0002").valid)
        assertEquals(false, cityExport.runTicket(null, 2, "nope").valid)
    }
}
