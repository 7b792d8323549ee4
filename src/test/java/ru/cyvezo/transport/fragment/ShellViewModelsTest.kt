package ru.cyvezo.transport.fragment

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.api.BackendTestBase
import ru.cyvezo.transport.api.models.ticket.TicketCheckResult

/** The loads the home tab and the card-number page run, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShellViewModelsTest : BackendTestBase() {

    /** Runs the main looper until done() holds (the loads post their results to it). */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeFindsTheNameOfTheCurrentRegion() {
        val model = HomeFragmentViewModel(cityExport)
        model.loadRegionName()
        await { model.regionName.value != "" }
        assertEquals("Central Region", model.regionName.value)
    }

    @Test
    fun homeLoadsTheOperationOfALinkById() {
        val model = HomeFragmentViewModel(cityExport)
        model.loadOperation(null, "1")
        await { model.operation.value != null || model.operationError.value != null }
        assertEquals(1, model.operation.value!!.id)
        assertNull(model.operationError.value)
        assertEquals(false, model.isLoading.value)
    }

    @Test
    fun anUnknownOperationGivesAnError() {
        val model = HomeFragmentViewModel(cityExport)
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
        assertEquals("T-0001", model.text.value)

        model.findTicket(TicketViewModel.MODE_QR, "T-0002")
        await { (model.ticket.value as? TicketCheckResult)?.code == "T-0002" || model.error.value != null }
        assertEquals(false, (model.ticket.value as TicketCheckResult).valid)
    }
}
