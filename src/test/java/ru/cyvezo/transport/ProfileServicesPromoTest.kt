/*
 * Robolectric tests that start the app against a local BackendServer, drive it through steps files
 * and then check view models, views, preferences and the intents the app launched. Most tests call
 * run with a steps file name. The re-creation and devices tests start the server themselves,
 * launch through AppStartTest with a wait condition, and feed the driver truncated copies of a
 * steps file written to temporary files, so they can check the app midway or between two parts.
 * The row test builds ServiceAdapter on its own, without starting the app.
 */
package ru.cyvezo.transport

import android.content.Intent
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import app.adapters.ServiceAdapter
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import app.ui.CustomSnackbar
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.service.ServiceItem

/** The profile, the services and the promo through the start: a steps file of this folder's resources on the started app. */
@RunWith(RobolectricTestRunner::class)
class ProfileServicesPromoTest : StepsTestBase() {

    @Test
    fun servicesTabOpensAServicePageWhoseLinksGoToTheBrowserOrTheApp() {
        // services.steps opens the tab, taps a service and follows its links.
        val driver = run("services.steps")
        val activity = driver.activity as NewMainActivity

        // The view model's list keeps the order the screen shows, the sign-in row included.
        assertEquals(listOf("Personal account", "Lost and found", "Sign in to see more"),
            activity.servicesFragment!!.servicesViewModel.services.value!!.map { it.name })
        // driver.started records each launched intent; the browser link must be ACTION_VIEW with
        // exactly this URI.
        assertTrue(driver.started.any { it.action == Intent.ACTION_VIEW && it.data == Uri.parse("https://northport.example/lost/form") })
        // The app link ends on the about page inside the app.
        assertTrue(activity.aboutFragment?.isVisible == true)
    }

    /** The system re-creates the activity (a rotation) while a service's page is open: the app starts again, on Home. */
    @Test
    fun theActivityIsRecreatedWhileAServicePageIsOpen() {
        val lines = File(javaClass.getResource("/steps/services.steps")!!.toURI()).readLines()
        val page = File.createTempFile("services", ".steps").apply { writeText(lines.take(lines.indexOf("tap Lost and found") + 1).joinToString("\n")) }
        server = BackendServer.start(0)
        // Port 0 lets the system pick a free port; launch returns once the splash fragment is no
        // longer added.
        val driver = AppStartTest().launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(page)
        // Confirms the page is open before the re-creation, otherwise the test would prove
        // nothing.
        assertTrue((driver.activity as NewMainActivity).servicesFragment!!.isWebPageShown())

        driver.controller.recreate()
        // Idles the restarted app for 3000 ms so it gets past the splash.
        driver.idle(3000)
        val activity = driver.activity as NewMainActivity
        assertTrue(activity.splashFragment?.isAdded != true)
        assertTrue(activity.homeFragment?.isVisible == true)
    }

    @Test
    fun aRecycledServiceRowShowsAndOpensItsOwnService() {
        val services = listOf(ServiceItem("Personal account", 0, "https://northport.example/account"), ServiceItem("Lost and found", 1, null))
        val adapter = ServiceAdapter(services)
        val opened = ArrayList<Any?>()
        adapter.callback = { opened.add(it) }
        val list = ListView(RuntimeEnvironment.getApplication())
        // The view built for position 0 is passed back as the recycled view for position 1, so the
        // title, alpha and click must be rebound rather than left from the first service.
        val row = adapter.getView(1, adapter.getView(0, null, list), list)
        row.performClick()

        assertEquals("Lost and found", row.findViewById<TextView>(R.id.service_title).text.toString())
        // The second service's row is expected at half opacity.
        assertEquals(0.5f, row.alpha)
        assertEquals(listOf(services[1]), opened)
    }

    @Test
    fun promoBannerOnceAfterThreeWritesThenTheReviewPrompt() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the preset count of three writes is stored before the
        // app starts.
        app.getSharedPreferences("review_status", 0).edit().putInt("success-writing-count", 3).commit()
        run("promo.steps")

        val banner = app.getSharedPreferences("advbanner_status", 0)
        val review = app.getSharedPreferences("review_status", 0)
        // A count of 1 means the banner asked once; viewed-before is read with default true, so
        // false shows the key was written.
        assertEquals(1, banner.getInt("question-count", 0))
        assertEquals(false, banner.getBoolean("viewed-before", true))
        assertEquals(1, review.getInt("question-count", 0))
        // No dialog may still be showing once the steps end.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun profileNamesAndEmailChangeAndAnEmptyNameIsRefused() {
        val activity = run("profile.steps").activity as NewMainActivity

        assertEquals("Anna", SecureSettings.getFirstName())
        assertEquals("anna.rider@example.com", SecureSettings.getEmail())
        // The refused empty name leaves the generic error as the last snackbar message.
        assertEquals(activity.getString(R.string.error_generic), CustomSnackbar.message)
    }

    @Test
    fun devicesLanguageAndLogoutClearingTheCards() {
        // The devices page before a phone is unlinked: the phones that signed in just now show today's date.
        val lines = File(javaClass.getResource("/steps/profile-account.steps")!!.toURI()).readLines()
        // The unlink tap splits the file: the first part stops just before it, the second starts
        // with it; if the line is missing, indexOf gives -1 and take(-1) throws
        // IllegalArgumentException.
        val unlink = lines.indexOf("tap Google Pixel-8")
        fun part(lines: List<String>) = File.createTempFile("profile-account", ".steps").apply { writeText(lines.joinToString("\n")) }
        server = BackendServer.start(0)
        val driver = AppStartTest().launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(part(lines.take(unlink)))
        // Today's date in the app's display format must be on screen before any phone is unlinked.
        assertNotNull(driver.find(SimpleDateFormat(DateFormatSettings.displayFormat()).format(Date())))
        driver.run(part(lines.drop(unlink)))
        val activity = driver.activity as NewMainActivity

        // Among all recorded intents exactly one starts NewMainActivity.
        assertEquals(1, driver.started.count { it.component?.className == NewMainActivity::class.java.name })
        assertEquals("ru", activity.resources.configuration.locales[0].language)
        assertFalse(SecureSettings.isAuthorized())
        assertTrue(activity.virtualCardViewModel.cityExport.cardManager.getUserCardsList().isEmpty())
        // After logout with no cards left, the issue page is what shows.
        assertTrue(activity.virtualCardIssueFragment?.isVisible == true)
    }
}
