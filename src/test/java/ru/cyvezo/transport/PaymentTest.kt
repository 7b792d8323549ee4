package ru.cyvezo.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
