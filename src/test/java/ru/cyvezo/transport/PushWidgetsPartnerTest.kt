package ru.cyvezo.transport

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 25-28 through the start: a steps file of this folder's resources on the started app. */
@RunWith(RobolectricTestRunner::class)
class PushWidgetsPartnerTest {
    private var server: HttpServer? = null

    @After
    fun stopBackend() {
        server?.stop(0)
    }

    private fun run(steps: String): StepsDriver {
        server = BackendServer.start(0)
        val driver = AppStartTest().launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(File(javaClass.getResource("/steps/$steps")!!.toURI()))
        return driver
    }

    @Test
    fun aPartnerAppAsksTheCardServiceForTheSignedInEmail() {
        val driver = run("partner.steps")

        assertEquals(listOf(true, false, true), driver.answers.take(3))
    }
}
