package ru.cyvezo.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.session.BleClient
import app.session.BleDeviceInfo
import app.session.BleVirtualCardScanner
import app.session.CardSession
import android.view.View
import app.ui.FastPayFragment
import ru.cyvezo.transport.activity.FastPayActivity
import app.ui.BleSettingsFragment
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import screens.HomeTicketFragment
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
        scanner.logBuffer = { scanner.stopScan(); client.connect(it as BleDeviceInfo) }
        scanner.startScan(null)
        driver.step("ble validator 4201")
        driver.idle(3000)

        assertEquals(null, failure)
        assertTrue(ticket, ticket!!.startsWith("Ticket 1 · route 000000000042"))
    }

    /** The BLE settings (job 15) of a test build: the mode chosen there is the session's and is shown again. */
    @Test
    fun theBleSettingsOpenFromTheVirtualCardSettingsAndKeepTheChosenMode() {
        val driver = run("ble-settings.steps", testBuild = true)

        assertEquals(0, DevSettings.bleMode)
        val page = (driver.activity as NewMainActivity).profileFragment!!.settingsFragment!!.virtualCardsSettingsFragment
        assertTrue((page.devSettingsFragment as BleSettingsFragment).isVisible)
    }

    /** Home's ticket check (job 16): the backend's answer for a typed and a scanned code is shown. */
    @Test
    fun homeShowsTheBackendsAnswerForATypedAndAScannedTicket() {
        val driver = run("home-ticket.steps")

        val panel = (driver.activity as NewMainActivity).homeFragment!!.ticketPanel() as HomeTicketFragment
        assertEquals("The ticket is valid\nSingle ride, route 12\nValid until 2099-12-31T23:59:59", panel.resultView.text.toString())
    }
}
