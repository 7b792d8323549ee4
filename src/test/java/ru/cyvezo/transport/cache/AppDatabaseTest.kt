/*
 * Checks the Room DAOs on an in-memory AppDatabase that is built before each test and closed after
 * it, so no rows carry over between tests. One test stores a card profile and reads it back by its
 * keys. The other builds a map with two feature groups, three features and two tags linked through
 * tag refs, then checks how getTags filters on features.
 */
package ru.cyvezo.transport.cache

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.cache.cardprofile.CardProfileItemDB
import ru.cyvezo.transport.cache.map.MapFeatureItemDB
import ru.cyvezo.transport.cache.map.MapGroupItemDB
import ru.cyvezo.transport.cache.map.MapItemDB
import ru.cyvezo.transport.cache.map.MapTagItemDB
import ru.cyvezo.transport.cache.map.MapTagRefItemDB

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        // An in-memory database disappears when closed, so each test starts empty.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()
    }

    @After
    fun close() = db.close()

    @Test
    fun cardProfileIsStoredAndReadBackWithAGeneratedPid() = runBlocking {
        val dao = db.cardProfileDao()
        // No pid is passed, so Room generates one on insert.
        dao.insertProfiles(listOf(CardProfileItemDB(7, "Student", 30, 100, 90, 2, "ru", 52)))

        val stored = dao.getProfile(7, "ru", 52).single()
        // The expected row copies the generated pid from what was read back, and every other field
        // must survive the round trip unchanged.
        assertEquals(CardProfileItemDB(7, "Student", 30, 100, 90, 2, "ru", 52, stored.pid), stored)
        assertTrue(stored.pid > 0)
        // The only row is for "ru", so asking for "en" with the same 52 returns an empty list.
        assertEquals(emptyList<CardProfileItemDB>(), dao.getProfiles("en", 52))
    }

    @Test
    fun mapTagsMustMatchOneFeatureOfEveryFeatureGroup() = runBlocking {
        val dao = db.mapDao()
        // Each insert returns the generated key, which becomes the parent link for the groups and
        // tags below; the features are linked to their groups the same way.
        val mid = dao.insertMap(MapItemDB(3, "City", "ru", 0L, 52, 1))
        val payment = dao.insertGroup(MapGroupItemDB(5, "Payment", mid))
        val hours = dao.insertGroup(MapGroupItemDB(7, "Hours", mid))
        val card = dao.insertFeature(MapFeatureItemDB(1, "Card", true, true, 5, payment))
        val cash = dao.insertFeature(MapFeatureItemDB(2, "Cash", true, true, 5, payment))
        val open24 = dao.insertFeature(MapFeatureItemDB(3, "24h", true, true, 7, hours))
        val a = dao.insertTag(MapTagItemDB("A", "", "", 55.0, 37.0, true, mid))
        val b = dao.insertTag(MapTagItemDB("B", "", "", 55.1, 37.1, true, mid))
        // Tag A gets Card from the Payment group and 24h from the Hours group, while B gets only
        // Cash.
        dao.insertTagRefs(listOf(MapTagRefItemDB(a, card), MapTagRefItemDB(a, open24), MapTagRefItemDB(b, cash)))

        val cardOrCashAnd24h = listOf(MapFeature(1, "Card", 5), MapFeature(2, "Cash", 5), MapFeature(3, "24h", 7))
        // Features within one group are alternatives, but every group in the filter must be met: A
        // has Card and 24h; B has Cash but nothing from Hours, so only A is returned.
        assertEquals(listOf("A"), dao.getTags(3, 52, "ru", cardOrCashAnd24h).map { it.name })
        // With a null filter, every tag of the map comes back.
        assertEquals(listOf("A", "B"), dao.getTags(3, 52, "ru", null).map { it.name })
        // A's two refs come back as 1 and 3, which are Card and 24h.
        assertEquals(listOf(1, 3), dao.getTagFeatures(a))
    }
}
