package ru.cyvezo.transport.api

import android.content.Context
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import ru.cyvezo.transport.CityExport

/**
 * Starts the backend stand-in (stubs/backend) on a free port of 127.0.0.1 and points the app's
 * "api_url" setting at it, so the repositories under test make real HTTP requests.
 */
abstract class BackendTestBase {
    lateinit var server: HttpServer
    lateinit var context: Context
    lateinit var cityExport: CityExport

    @Before
    fun startBackend() {
        server = BackendServer.start(0)
        context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .clear()
            .putString("api_url", "http://127.0.0.1:${server.address.port}/")
            .putInt("region", 1)
            .putInt("city", 101)
            .putString("language", "en")
            .commit()
        cityExport = CityExport(context)
    }

    @After
    fun stopBackend() {
        server.stop(0)
    }

    /** Signs in as the user shipped in stubs/backend/data/config.json. */
    suspend fun signIn() {
        cityExport.auth.userId = "u-1"
        cityExport.auth.key = "key-u-1"
        cityExport.auth.login()
    }
}
