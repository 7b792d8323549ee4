/*
 * Checks the preference-backed parts of VirtualCipurseCardWorkerImpl, both directly and through
 * WorkerCardStorage, which VirtualCardIssueTest installs as the app's CardStorage. The user card
 * list, status, status time and restore number are written and then dropped by removeCard. Open
 * card data set through App's card cache stays readable after the card leaves that cache.
 * Personal-data records and field names go through PCardInfoHelper.
 */
package ru.cyvezo.transport.virtualcard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cyvezo.transport.App

/**
 * The worker's card storage in the regional preference group. Saving a card, its
 * keys and its personal data needs AndroidKeyStore, which Robolectric lacks, so this covers what
 * does not: the user's card list, status and status time, restore numbers, open data and the
 * stored personal-data records.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class VirtualCipurseCardWorkerStorageTest {
    private val worker = VirtualCipurseCardWorkerImpl()
    /**
     * The storage wraps the same worker instance, so writes through either one are visible through
     * the other.
     */
    private val storage: CardStorage = WorkerCardStorage(worker)

    @Test
    fun userCardsStatusAndRemoval() {
        worker.moveCardToUserSet("vid-a")
        worker.moveCardToUserSet("vid-b")
        worker.moveCardToUserSet("vid-a")
        // Adding vid-a a second time keeps one entry in its first position.
        assertEquals(listOf("vid-a", "vid-b"), storage.getUserCardsList())

        // A card with no recorded status reads -1 here, whereas MemoryStorage in
        // VirtualCardServiceTest gives 0.
        assertEquals(-1, storage.getCardLastStatus("vid-a"))
        storage.updateCardLastStatus("vid-a", 200)
        val before = System.currentTimeMillis()
        storage.updateCardLastStatusTime("vid-a")
        assertEquals(200, storage.getCardLastStatus("vid-a"))
        // The timestamp is taken after before was read, so it can be no earlier than that.
        assertTrue(storage.getCardLastStatusTime("vid-a") >= before)

        worker.saveRestoreCardInfo("vid-a", "1234567890")
        assertEquals("1234567890", worker.getRestoreCardInfo("vid-a"))

        storage.removeCard("vid-a")
        assertEquals(listOf("vid-b"), storage.getUserCardsList())
        assertEquals(-1, storage.getCardLastStatus("vid-a"))
        // removeCard through the storage also drops the status and the restore number.
        assertNull(worker.getRestoreCardInfo("vid-a"))
    }

    @Test
    fun removingTheOnlyUserCardEmptiesTheUserList() {
        worker.moveCardToUserSet("vid-only")
        storage.removeCard("vid-only")
        // Removing the only card leaves an empty list rather than a stale entry.
        assertEquals(emptyList<String>(), storage.getUserCardsList())
    }

    @Test
    fun openDataAndPersonalDataRecords() {
        val card = VirtualCard("vid-c", "9643000011112222", VirtualCardVisualInfo("Work", 3), "20991231000000", BinaryFile(byteArrayOf(1)))
        App.putVirtualCard("vid-c", card)
        // The number is served while the card sits in App's cache.
        assertEquals("9643000011112222", worker.getCardNumber("vid-c"))
        worker.updateCardVisualInfo("vid-c", VirtualCardVisualInfo("Home", 5))
        App.removeVirtualCard("vid-c")
        // The updated visual info is still readable after removeVirtualCard, so the worker does
        // not read it from App's cache alone.
        assertEquals(VirtualCardVisualInfo("Home", 5), worker.getCardVisualInfo("vid-c"))

        PCardInfoHelper.savePCardInfo("vid-c", PCardInfo("ZW5j", "2024-05-01"))
        // The stored data and update date read back exactly as given.
        assertEquals("ZW5j", PCardInfoHelper.getPCardInfoData("vid-c"))
        assertEquals("2024-05-01", PCardInfoHelper.getPCardInfoUpdated("vid-c"))
        // removeCardPData clears the stored personal data for the vid.
        worker.removeCardPData("vid-c")
        assertNull(PCardInfoHelper.getPCardInfoData("vid-c"))

        worker.updateFields(listOf(PCardInfoField("name_first", "First name", "Ivan")))
        // checkMissingFields returns the requested names with no stored field: name_first exists,
        // so only name_last comes back.
        assertEquals(listOf("name_last"), worker.checkMissingFields(listOf("name_first", "name_last")))
        worker.checkUnusedFields(listOf("name_last"))
        // Stored name_first is not in the list passed to checkUnusedFields and is removed, so no
        // field names remain.
        assertTrue(PCardInfoHelper.getFieldsNames().isEmpty())
    }
}
