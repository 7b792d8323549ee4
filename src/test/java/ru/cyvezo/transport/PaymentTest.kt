package ru.cyvezo.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.session.BleClient
import app.session.BleVirtualCardScanner
import app.session.CardSession
import android.view.View
import app.ui.FastPayFragment
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity

/** Jobs 13-16 through the start: paying at a validator by NFC (HCE) and over Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest : StepsTestBase() {

    @Test
    fun aValidatorPaysWithTheVirtualCardThroughTheHceServiceAndAWrongCryptogramIsRefused() {
        val driver = run("hce.steps")

        val payment = driver.apduAnswers.take(8)
        assertTrue(payment.toString(), payment.all { it.endsWith("9000") })
        assertEquals("6F00", driver.apduAnswers.last())
        val card = (driver.activity as NewMainActivity).virtualCardViewModel.cityExport.cardManager.getSelectedCard()!!
        assertEquals("TRIP", String(card.file5F02!!.data.copyOfRange(0, 4)))
    }

    /**
     * Job 14: the validator's select opens the fast-pay screen on the selected card; the payment's
     * exchange takes it to paid, a swipe makes the other card the one that pays, and a refused
     * exchange shows the error on it.
     */
    @Test
    fun theFastPayScreenFollowsThePaymentAndTheCardSwipedTo() {
        val driver = run("fastpay-screen.steps")

        assertTrue(driver.apduAnswers.take(8).toString(), driver.apduAnswers.take(8).all { it.endsWith("9000") })
        assertEquals("6F00", driver.apduAnswers.last())
        val page = (driver.activity as FastPayActivity).fastPayFragment as FastPayFragment
        assertEquals(page.nfcFailState, page.nfcState)
        assertEquals(View.VISIBLE, page.nfcFailImageView.visibility)
        val selected = page.virtualCardAdapter.getItem(page.cardScroller.currentItem)
        assertEquals(selected, page.virtualCardViewModel.selectedCard.value)
        assertEquals("V-0002", selected)
    }

    /**
     * The BLE card session (job 15) as the payment sheet joins it (scanner, client, session with the APDU
     * worker) against a validator in range; the sheet's hosts are not in the build yet.
     */
    @Test
    fun aBleValidatorAuthenticatesThePhoneTakesThePaymentAndSendsTheTicket() {
        val driver = run("vcards.steps")
        val app = driver.activity.application as App
        driver.step("bluetooth on")
        val scanner = BleVirtualCardScanner(app)
        val client = BleClient(app)
        val session = CardSession(client, app.component.apduWorkerProvider.get(), null)
        var ticket: String? = null
        var failure: String? = null
        session.onSuccess = { _, text -> ticket = text }
        session.onFailure = { failure = it }
        scanner.deviceListener = { scanner.stopScan(); client.connect(it) }
        scanner.startScan(null)
        driver.step("ble validator 4201")
        driver.idle(3000)

        assertEquals(null, failure)
        assertTrue(ticket, ticket!!.startsWith("Ticket 1 · route 000000000042"))
    }
}
