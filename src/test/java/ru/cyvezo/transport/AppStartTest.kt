package ru.cyvezo.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import app.ui.ClickableDialog
import app.ui.CustomSnackbar
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Starts the app as a user does: the launcher activity under Robolectric, with the backend stand-in
 * running (or stopped). With -Dstart.print=true it prints what the screen shows; with
 * -Dstart.steps=FILE it then runs that steps file (StepsDriver) and prints the screen after each
 * line. This is the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private var server: HttpServer? = null

    @After
    fun stopBackend() {
        server?.stop(0)
    }

    @Test
    fun startShowsTheMainScreenWithTheBackendData() {
        server = BackendServer.start(0)
        val steps = System.getProperty("start.steps")?.takeIf { it.isNotEmpty() }
        val driver = launch(server!!.address.port) {
            it.splashFragment?.isAdded != true && (steps != null || it.homeFragment?.isVisible == true)
        }
        if (steps != null) {
            driver.run(File(steps))
            return
        }
        val activity = driver.activity as NewMainActivity

        assertFalse(activity.isSplashVisible())
        val nav = activity.navigation
        assertEquals(View.VISIBLE, nav.visibility)
        assertTrue(nav.menu.size() > 1)
        val home = activity.homeFragment!!
        assertEquals("Central Region", home.regionNameView.text.toString())
        assertTrue((home.bannerList.adapter?.itemCount ?: 0) > 0)
    }

    @Test
    fun stoppedBackendShowsTheRetrySnackbar() {
        val closedPort = BackendServer.start(0).run { val port = address.port; stop(0); port }
        val activity = launch(closedPort) { CustomSnackbar.instance?.dialog?.isAdded == true }.activity as NewMainActivity

        assertTrue(activity.isSplashVisible())
        assertEquals(activity.getString(R.string.problemSplashInternetSocket), CustomSnackbar.message)
    }

    @Test
    fun shellStepsOpenTheTabsAndAMenuSection() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(File(javaClass.getResource("/steps/shell.steps")!!.toURI()))

        val activity = driver.activity as NewMainActivity
        assertTrue(activity.aboutFragment?.isVisible != true)
        assertEquals(activity.navHomeId, activity.navigation.selectedItemId)
    }

    /** The host's part: the backend address setting, a network with internet, then the launcher activity. */
    internal fun launch(port: Int, done: (NewMainActivity) -> Boolean): StepsDriver {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("api_url", "http://127.0.0.1:$port/").commit()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val start = {
            val controller = Robolectric.buildActivity(NewMainActivity::class.java).setup()
            // The backend calls run on IO threads: let the main looper run while they answer.
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end && !done(controller.get())) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            controller
        }
        val driver = StepsDriver(start(), start)
        if (System.getProperty("start.print") != null) print(driver)
        return driver
    }

    private fun print(driver: StepsDriver) {
        driver.print()
        (driver.activity as NewMainActivity).homeFragment?.bannerList?.let { list ->
            println("== banners: " + (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)?.itemView?.contentDescription })
        }
        (CustomSnackbar.instance?.dialog as? ClickableDialog)?.takeIf { it.isAdded }?.let { println("== snackbar: " + it.message + " [" + it.buttonText + "]") }
    }
}
