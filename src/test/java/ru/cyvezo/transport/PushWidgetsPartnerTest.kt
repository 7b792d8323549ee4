/*
 * Robolectric tests of push messages, home-screen widgets, the card status sync and partner apps.
 * Most run a steps file on the started app, then read notifications, widget views, intents and
 * settings through Robolectric shadows and the driver's records. The title-less push test builds
 * the messaging service alone and hands it a message directly. The failing-login sync test drives
 * single steps itself, stopping the backend before it runs the sync worker, to see what the worker
 * leaves behind.
 */
package ru.cyvezo.transport

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import app.settings.SecureSettings
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.MyRuStoreMessagingService
import ru.cyvezo.transport.widget.CardShortcutWidget
import ru.cyvezo.transport.widget.CardWidget

/** Push, widgets, the status sync and partner apps through the start: a steps file of this folder's resources on the started app. */
@RunWith(RobolectricTestRunner::class)
class PushWidgetsPartnerTest : StepsTestBase() {

    @Test
    fun aNewsPushOpensItsItemAndAnOperationPushGoesToTheBannerInFrontElseToANotification() {
        val driver = run("push.steps")

        // The shadow NotificationManager lists every notification posted during the run.
        val posted = shadowOf(driver.activity.getSystemService(NotificationManager::class.java)).allNotifications
        // Compared as a set, so the order in which they were posted does not matter.
        assertEquals(setOf("Night buses from Friday", "Your top-up is done"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())
        // The news push's intent is the first launched one that carries a nid extra.
        assertEquals(13, driver.started.first { it.hasExtra("nid") }.getIntExtra("nid", 0))
        // The last launched intent belongs to the operation push.
        assertEquals("3", driver.started.last().getStringExtra("number"))
        assertTrue((driver.activity as NewMainActivity).homeFragment!!.isOperationShown())
    }

    @Test
    fun aPushWithoutATitleStillPostsItsNotification() {
        val service = Robolectric.buildService(MyRuStoreMessagingService::class.java).create().get()
        // A message with an empty data map and a notification whose title is null.
        service.onMessageReceived(ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(emptyMap(), ru.rustore.sdk.pushclient.messaging.model.Notification(null, "Night buses from Friday")))

        val posted = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Night buses from Friday"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }

    @Test
    fun widgetsSetUpWithACardAndSectorShowItsStateAndTheShortcutOpensTheCardTabOnItsCard() {
        val driver = run("widgets.steps")

        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        // Each CardWidget id's rendered views come from the shadow AppWidgetManager; the three
        // text fields of each are read in id order.
        val shown = manager.getAppWidgetIds(ComponentName(app, CardWidget::class.java)).map { id ->
            val views = shadowOf(manager).getViewFor(id)
            listOf(R.id.widget_card_number, R.id.widget_card_sector, R.id.widget_card_state).map { views.findViewById<TextView>(it).text.toString() }
        }
        assertEquals(listOf(listOf("9643100000000002", "Trains", "0 ₽ · Active"), listOf("9643100000000003", "Wallet", "0 ₽ · Active")), shown)
        // The shortcut of card ...0003 has its Resident profile's colour from the backend (colour 2), not the palette's green.
        val shortcut = shadowOf(manager).getViewFor(manager.getAppWidgetIds(ComponentName(app, CardShortcutWidget::class.java)).single())
        // The colour must be the root view's ColorDrawable background; any other drawable fails
        // the cast.
        assertEquals(0xFF43A047.toInt(), (shortcut.findViewById<View>(R.id.widget_card_root).background as ColorDrawable).color)
        val main = driver.activity as NewMainActivity
        // The shortcut must leave the transport tab selected and its card chosen.
        assertEquals(main.navTransportId, main.navigation.selectedItemId)
        assertEquals("V-0003", main.virtualCardViewModel.selectedCard.value)
    }

    @Test
    fun aPartnerAppAsksTheCardServiceForTheSignedInEmail() {
        val driver = run("partner.steps")

        // The first five answers recorded by the driver for the partner app's calls.
        assertEquals(listOf(true, false, true, 200, -1), driver.answers.take(5))
    }

    @Test
    fun theSyncWhileTheAppIsClosedChecksTheCardsNotCheckedWithin2Hours() {
        val driver = run("status-sync.steps")

        // The backend records each status check it gets and serves them over plain HTTP on the
        // same port.
        val checks = URL("http://127.0.0.1:${server!!.address.port}/vcards/checks").readText()
        // The last recorded batch must hold V-0003 alone.
        assertTrue(checks, checks.endsWith("[\"V-0003\"]]}"))
        val cards = (driver.activity as NewMainActivity).virtualCardViewModel.cityExport.cardManager
        assertEquals(200, cards.getCardLastStatus("V-0003"))
        assertEquals(200, cards.getCardLastStatus("V-0002"))
    }

    @Test
    fun theSyncWhoseLoginFailsStillDropsTheKeyItRestored() {
        val driver = run("vcards.steps")
        driver.step("home")
        // The app's process is gone when the sync runs, and the key it held in memory with it.
        SecureSettings.setAuthenticationKey(null)
        // The driver needs the server so that its backend stop step can reach it.
        driver.server = server
        // With the backend down, the sync's login fails.
        driver.step("backend stop")
        driver.step("work virtual-card-sync")

        // Even after that failed login, no authentication key may remain.
        assertFalse(SecureSettings.isAuthenticationPresent())
    }
}
