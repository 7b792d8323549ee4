package ru.cyvezo.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.View
import app.ui.FastPayFragment
import app.ui.BleVCardDialogFragment
import app.ui.BleVCardTicketInfoFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.io.File
import ru.cyvezo.transport.activity.FastPayActivity
import app.ui.BleSettingsFragment
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import screens.HomeTicketFragment
import ru.cyvezo.transport.activity.NewMainActivity

/** Through the start: paying at a validator by NFC (HCE) and over Bluetooth. */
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
     * The validator's select opens the fast-pay screen on the selected card; the payment's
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
     * Through the start: the sheet the fast-pay page opens finds the BLE validator, pays over
     * Bluetooth twice and keeps both tickets (the newest shown in the ticket sheet); the log shows the scans.
     */
    @Test
    fun theBleSheetPaysAtAValidatorTwiceAndKeepsBothTickets() {
        val driver = run("ble-pay.steps", testBuild = true)

        val worker = (driver.activity as NewMainActivity).virtualCardViewModel.cityExport.cipurseCardWorker
        val kept = runBlocking { worker.getCardTickets("9643100000000003") }
        assertEquals(listOf(2, 1), kept.map { it.number })
        assertTrue(kept[0].ticket, kept[0].ticket!!.startsWith("Ticket 2 · route 000000000042"))
        assertTrue(DevSettings.log.contains("Device detected MAC: 00:11:22:33:10:69"))
    }

    /**
     * The system re-creates the fast-pay screen (a rotation) while the Bluetooth payment sheet is
     * open: the re-created sheet closes, and so does the ticket sheet.
     */
    @Test
    fun aBleSheetOpenWhileTheScreenIsRecreatedCloses() {
        val lines = File(javaClass.getResource("/steps/ble-pay.steps")!!.toURI()).readLines()
        fun part(lines: List<String>) = File.createTempFile("ble-pay", ".steps").apply { writeText(lines.joinToString("\n")) }
        fun sheets(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + sheets(it.childFragmentManager) }
        server = BackendServer.start(0)
        val driver = AppStartTest().launch(server!!.address.port, testBuild = true) { it.splashFragment?.isAdded != true }
        driver.run(part(lines.take(lines.indexOf("tap Route 000000000042"))))
        assertTrue(sheets(driver.activity.supportFragmentManager).any { it is BleVCardDialogFragment })
        driver.controller.recreate()
        driver.idle(1500)
        assertTrue(sheets(driver.activity.supportFragmentManager).none { it is BleVCardDialogFragment })

        // The screen pays again, and its ticket sheet open at the next re-creation closes too.
        driver.run(part(listOf("tap Pay by Bluetooth", "tap Route 000000000042", "tap Pay", "back", "tap Bluetooth ticket")))
        assertTrue(sheets(driver.activity.supportFragmentManager).any { it is BleVCardTicketInfoFragment })
        driver.controller.recreate()
        driver.idle(1500)
        assertTrue(sheets(driver.activity.supportFragmentManager).none { it is BleVCardTicketInfoFragment })
    }

    /** The BLE settings of a test build: the mode chosen there is the session's and is shown again. */
    @Test
    fun theBleSettingsOpenFromTheVirtualCardSettingsAndKeepTheChosenMode() {
        val driver = run("ble-settings.steps", testBuild = true)

        assertEquals(0, DevSettings.bleMode)
        val page = (driver.activity as NewMainActivity).profileFragment!!.settingsFragment!!.virtualCardsSettingsFragment
        assertTrue((page.devSettingsFragment as BleSettingsFragment).isVisible)
    }

    /** Home's ticket check: the backend's answer for a typed and a scanned code is shown. */
    @Test
    fun homeShowsTheBackendsAnswerForATypedAndAScannedTicket() {
        val driver = run("home-ticket.steps")

        val panel = (driver.activity as NewMainActivity).homeFragment!!.ticketPanel() as HomeTicketFragment
        assertEquals("The ticket is valid\nSingle ride, route 12\nValid until 31.12.2099 23:59", panel.resultView.text.toString())
    }
}
