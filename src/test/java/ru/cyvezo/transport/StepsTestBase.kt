package ru.cyvezo.transport

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After

/** A job's test through the start: the backend stand-in runs, and a steps file of the test resources runs on the started app. */
abstract class StepsTestBase {
    var server: HttpServer? = null

    @After
    fun stopBackend() {
        server?.stop(0)
    }

    fun run(steps: String, testBuild: Boolean = false): StepsDriver {
        server = BackendServer.start(0)
        val driver = AppStartTest().launch(server!!.address.port, testBuild) { it.splashFragment?.isAdded != true }
        driver.run(File(javaClass.getResource("/steps/$steps")!!.toURI()))
        return driver
    }
}
