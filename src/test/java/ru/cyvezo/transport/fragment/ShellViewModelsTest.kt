/*
 * Drives the view models of the home tab, the ticket check, the map screen and the favourites list
 * against the backend from BackendTestBase. Their loads publish results later, so each test polls
 * its LiveData with await, which idles Robolectric's main looper between short sleeps. The map
 * test grants location permissions and simulates fixes through the shadow LocationManager. The
 * favourites test records every value its LiveData publishes.
 */
package ru.cyvezo.transport.fragment

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.state.FavoriteCardsState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.api.BackendTestBase
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.ticket.TicketCheckResult

/** The loads the home tab and the card-number page run, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShellViewModelsTest : BackendTestBase() {

    /** Runs the main looper until done() holds (the loads post their results to it). */
    private fun await(done: () -> Boolean) {
        // The wait is capped at 10 seconds; if done() never holds, the loop simply ends and the
        // asserts that follow report the failure.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle runs anything posted just as done() turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeFindsTheNameOfTheCurrentRegion() {
        val model = HomeFragmentViewModel(cityExport)
        model.loadRegionName()
        // The wait ends on any value other than the empty string.
        await { model.regionName.value != "" }
        assertEquals("Central Region", model.regionName.value)
    }

    @Test
    fun homeLoadsTheOperationOfALinkById() {
        val model = HomeFragmentViewModel(cityExport)
        // The operation id is given as the text "1" with a null first argument, and it comes back
        // as the number 1.
        model.loadOperation(null, "1")
        await { model.operation.value != null || model.operationError.value != null }
        assertEquals(1, model.operation.value!!.id)
        assertNull(model.operationError.value)
        // Once a result is in, the loading flag is back to false.
        assertEquals(false, model.isLoading.value)
    }

    @Test
    fun anUnknownOperationGivesAnError() {
        val model = HomeFragmentViewModel(cityExport)
        // No operation exists for this id, so the wait is only for the error.
        model.loadOperation(null, "999999")
        await { model.operationError.value != null }
        assertNull(model.operation.value)
    }

    @Test
    fun aTicketCodeIsChecked() {
        val model = TicketViewModel(cityExport)
        model.findTicket(TicketViewModel.MODE_QR, "T-0001")
        await { model.ticket.value != null || model.error.value != null }
        val ticket = model.ticket.value as TicketCheckResult
        assertTrue(ticket.valid)
        // The checked code is echoed into the text LiveData.
        assertEquals("T-0001", model.text.value)

        model.findTicket(TicketViewModel.MODE_QR, "T-0002")
        // T-0001's result is still set, so waiting for a non-null ticket would end at once; the
        // wait instead looks for the code of the new result.
        await { (model.ticket.value as? TicketCheckResult)?.code == "T-0002" || model.error.value != null }
        // The second code is checked as not valid.
        assertEquals(false, (model.ticket.value as TicketCheckResult).valid)
    }

    /** A map screen closed with location allowed: its cleared model takes no more fixes. */
    @Test
    fun aClearedMapModelGetsNoMoreLocationUpdates() {
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted so the model can register for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setLocationEnabled(true)
        val store = ViewModelStore()
        // The model is made through a ViewModelProvider on its own ViewModelStore, so
        // store.clear() below runs the model's onCleared, which a direct constructor call would
        // never trigger.
        val model = ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MapFragmentViewModel(cityExport) as T
        })[MapFragmentViewModel::class.java]
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.61 })
        shadowOf(Looper.getMainLooper()).idle()
        // The fix is posted to the main looper, which the idle above ran; the delta of 0.0 demands
        // the exact latitude.
        assertEquals(55.75, (model.locationData.value as Location).latitude, 0.0)

        store.clear()
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.93; longitude = 30.31 })
        shadowOf(Looper.getMainLooper()).idle()
        // The second fix at 59.93 is not taken, and locationData still holds 55.75.
        assertEquals(55.75, (model.locationData.value as Location).latitude, 0.0)
    }

    /** A favourite whose delete the backend refuses (no account) stays, and the failure is published. */
    @Test
    fun aRefusedFavouriteDeleteIsReportedAndTheCardStays() {
        val model = FavoriteCardsViewModel(cityExport)
        val card = FavoriteCardItem("9643000000000001", "Travel card", null)
        // The list is seeded directly, so the card is present before the delete without a load.
        model.favoriteCards.value = listOf(card)
        val published = ArrayList<List<FavoriteCardItem>?>()
        // observeForever needs no lifecycle owner and receives the current list at once, then
        // every later value.
        model.favoriteCards.observeForever { published.add(it) }
        // deleteFavoriteCard is a suspend function, and no one is signed in, so the backend
        // refuses the delete.
        runBlocking { model.deleteFavoriteCard(card) }
        // An ErrorState was published at some point, yet the final value is the original list and
        // the favourites are not visible.
        assertTrue(published.any { it is FavoriteCardsState.ErrorState })
        assertEquals(listOf(card), model.favoriteCards.value)
        assertEquals(false, model.isFavoritesVisible.value)
    }
}
