package ru.cyvezo.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ClickableDialog
import app.ui.CustomSnackbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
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
 * running (or stopped). With -Dstart.print=true it prints what the screen shows; this is the README's
 * start command.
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
        val activity = launch(server!!.address.port) { it.splashFragment?.isAdded != true && it.homeFragment?.isVisible == true }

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
        val activity = launch(closedPort) { CustomSnackbar.instance?.dialog?.isAdded == true }

        assertTrue(activity.isSplashVisible())
        assertEquals(activity.getString(R.string.problemSplashInternetSocket), CustomSnackbar.message)
    }

    /** The host's part: the backend address setting, a network with internet, then the launcher activity. */
    private fun launch(port: Int, done: (NewMainActivity) -> Boolean): NewMainActivity {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("api_url", "http://127.0.0.1:$port/").commit()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        // The backend calls run on IO threads: let the main looper run while they answer.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && !done(activity)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        if (System.getProperty("start.print") != null) print(activity)
        return activity
    }

    private fun print(activity: NewMainActivity) {
        val nav = activity.navigation
        val selected = (0 until nav.menu.size()).map { nav.menu.getItem(it) }.firstOrNull { it.itemId == nav.selectedItemId }
        println("== screen: " + activity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName })
        println("== tabs: " + (0 until nav.menu.size()).map { nav.menu.getItem(it).title } +
            (if (nav.visibility == View.VISIBLE) "" else " (hidden)") + ", selected: " + selected?.title)
        println("== texts:")
        dump(activity.window.decorView, "  ")
        activity.homeFragment?.bannerList?.let { list ->
            println("== banners: " + (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)?.itemView?.contentDescription })
        }
        (CustomSnackbar.instance?.dialog as? ClickableDialog)?.takeIf { it.isAdded }?.let { println("== snackbar: " + it.message + " [" + it.buttonText + "]") }
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(indent + view.text)
        if (view is ViewGroup && view !is RecyclerView) for (i in 0 until view.childCount) dump(view.getChildAt(i), indent)
    }
}
