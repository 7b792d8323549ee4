package ru.cyvezo.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.session.BleClient
import app.session.BleVirtualCardScanner
import app.session.CardSession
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
