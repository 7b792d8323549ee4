package ru.cyvezo.transport

import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.activity.NewMainActivity

/** Jobs 25-28 through the start: a steps file of this folder's resources on the started app. */
@RunWith(RobolectricTestRunner::class)
class PushWidgetsPartnerTest : StepsTestBase() {

    @Test
    fun aPartnerAppAsksTheCardServiceForTheSignedInEmail() {
        val driver = run("partner.steps")

        assertEquals(listOf(true, false, true, 200, -1), driver.answers.take(5))
    }

    @Test
    fun theSyncWhileTheAppIsClosedChecksTheCardsNotCheckedWithin2Hours() {
        val driver = run("status-sync.steps")

        val checks = URL("http://127.0.0.1:${server!!.address.port}/vcards/checks").readText()
        assertTrue(checks, checks.endsWith("[\"V-0003\"]]}"))
        val cards = (driver.activity as NewMainActivity).virtualCardViewModel.cityExport.cardManager
        assertEquals(200, cards.getCardLastStatus("V-0003"))
        assertEquals(200, cards.getCardLastStatus("V-0002"))
    }
}
