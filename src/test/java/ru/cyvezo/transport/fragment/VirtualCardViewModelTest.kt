/*
 * Checks that VirtualCardViewModel fills its card lists, statuses and issue profiles for a
 * signed-in user. The card lists are loaded by calling the companion's reloadCards and
 * updateCardLists directly. loadKeys publishes profiles later, so the test idles the main looper
 * until they arrive.
 */
package ru.cyvezo.transport.fragment

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.BackendTestBase

@RunWith(RobolectricTestRunner::class)
class VirtualCardViewModelTest : BackendTestBase() {

    @Before
    fun appContext() {
        // App.appContext is a static; it gets this test's context before every test.
        App.appContext = context
    }

    @Test
    fun loadsTheUsersCardsAndTheProfiles() = runBlocking {
        signIn()
        val vm = VirtualCardViewModel(cityExport)
        // The companion functions take the view model as an argument and run inside runBlocking,
        // so the lists are filled before the asserts.
        VirtualCardViewModel.reloadCards(vm, true)
        VirtualCardViewModel.updateCardLists(vm)

        assertEquals("9643100000000001", vm.getCardNumber("V-0001"))
        assertEquals(200, vm.getCardStatus("V-0001"))
        assertEquals(1, vm.cardList.value!!.size)
        assertEquals(1, vm.activeCards.value!!.size)
        assertTrue(vm.hasVirtualCards())

        vm.loadKeys()
        val end = System.currentTimeMillis() + 10000
        // Polls for at most 10 seconds, stopping as soon as the profiles are non-empty.
        while (vm.profiles.value!!.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The profile read at [1] is named Standard, and an issue for profile 1 costs 5000.
        assertEquals("Standard", vm.profiles.value!![1]!!.name)
        assertEquals(5000, vm.getIssuePrice(1))
    }
}
