/*
 * Runs NewMainActivity end to end under Robolectric against a local HttpServer backend, through
 * StepsDriver, which replays step lines such as tab, tap, link and restart. launch sets up process
 * state, the backend URL, a network with internet, NFC and WorkManager. It then builds the
 * activity and runs the main looper until a per-test condition holds. Most tests run a steps file
 * whole or in slices cut at known lines, and they check fragments, view models, SecureSettings and
 * the backend's stored feedback or operations between slices. After each test, stopBackend stops
 * the server and clears the base settings, so the next launch starts without a region.
 */
package ru.cyvezo.transport

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.settings.AppConfig
import app.ui.ClickableDialog
import app.ui.DrawerBottomSheetDialogFragment
import app.ui.MonthPickerFragment
import app.ui.RegionBottomSheetFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import app.ui.PayIssueFragment
import app.ui.PanelState
import app.ui.CustomSnackbar
import androidx.appcompat.widget.Toolbar
import app.ui.MailInputFragment
import app.settings.SecureSettings
import app.settings.SettingsState
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.runBlocking
import java.net.URL
import java.time.Duration
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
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
    /**
     * This stays null for the tests that need no running backend. A steps run may replace it
     * through the driver, and the field is updated afterwards so that stopBackend stops the
     * current server.
     */
    private var server: HttpServer? = null

    @After
    fun stopBackend() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        server?.stop(0)
        // The app's process ends: the region and city it held in memory go with it, so that the
        // tests run after this one do not start in the region a steps file chose.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit()
        // Loading the cleared file drops the region and city held in memory. Setting loaded to
        // false then makes the next launch treat the settings as unloaded.
        SecureSettings.load()
        SettingsState.loaded = false
    }

    @Test
    fun startShowsTheMainScreenWithTheBackendData() {
        // The port the server actually listens on is read from server.address, not from the
        // argument 0.
        server = BackendServer.start(0)
        // An empty -Dstart.steps counts as no steps file.
        val steps = System.getProperty("start.steps")?.takeIf { it.isNotEmpty() }
        val driver = launch(server!!.address.port) {
            // With a steps file, only the splash's removal is awaited, because the file decides
            // what comes next. Without one, the home tab must also be visible. A null
            // splashFragment also counts as gone.
            it.splashFragment?.isAdded != true && (steps != null || it.homeFragment?.isVisible == true)
        }
        if (steps != null) {
            // The driver gets the server so that its steps can stop or replace it. The finally
            // block takes back whichever server is current, even when a step throws.
            driver.server = server
            try {
                driver.run(File(steps))
            } finally {
                server = driver.server
            }
            // A steps run ends the test here, without the home-screen assertions.
            return
        }
        val activity = driver.activity as NewMainActivity

        assertFalse(activity.isSplashVisible())
        val nav = activity.navigation
        assertEquals(View.VISIBLE, nav.visibility)
        assertTrue(nav.menu.size() > 1)
        val home = activity.homeFragment!!
        // "Central Region" is the region name the backend serves for the region the app starts in.
        assertEquals("Central Region", home.regionNameView.text.toString())
        assertTrue((home.bannerList.adapter?.itemCount ?: 0) > 0)
    }

    @Test
    fun stoppedBackendShowsTheRetrySnackbar() {
        // A server is started and stopped at once, which gives a port that was free a moment ago
        // and now has nothing listening on it.
        val closedPort = BackendServer.start(0).run { val port = address.port; stop(0); port }
        // The wait ends when the retry snackbar's dialog is attached, not when the splash is
        // removed, because with no backend the splash never goes away.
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
        // After shell.steps the about screen is not visible and the bottom navigation is back on
        // Home.
        assertTrue(activity.aboutFragment?.isVisible != true)
        assertEquals(activity.navHomeId, activity.navigation.selectedItemId)
    }

    /**
     * The menu sheet open while the system re-creates the activity (a rotation): the re-created
     * sheet closes, and the Menu tab opens the sheet again.
     */
    @Test
    fun theMenuSheetOpenWhileTheActivityIsRecreatedClosesAndOpensAgain() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.step("tab Menu")
        driver.idle(1500)
        // recreate() destroys the activity and builds it again from its saved state, as the system
        // does on a rotation. The idle that follows lets the re-created sheet close.
        driver.controller.recreate()
        driver.idle(1500)
        // No menu sheet may survive among the top-level fragments of the new activity.
        assertTrue(driver.activity.supportFragmentManager.fragments.none { it is DrawerBottomSheetDialogFragment })

        driver.step("tab Menu")
        driver.idle(1500)
        // The same Menu tab must open a fresh sheet on the re-created activity.
        assertTrue((driver.activity as NewMainActivity).drawerBottomSheet!!.isVisible)
    }

    @Test
    fun mapStepsShowTheMarkersASheetAndTheFilteredListByDistance() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("map.steps"))

        val map = (driver.activity as NewMainActivity).mapFragment!!
        val renderer = map.mapHandle!!.map as MapRendererStandIn
        // The filter (Cash) leaves two of the city's three points, listed nearest first from the second location.
        assertEquals(listOf("Central Station kiosk", "Market terminal"), renderer.markers.map { it.name })
        assertEquals(listOf("Central Station kiosk", "Market terminal"), map.adapter.tags.map { it.name })
        assertEquals("Central Station kiosk", map.selectedItem?.name)
    }

    @Test
    fun mapWithLocationOffAsksToTurnItOn() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("map-location-off.steps"))

        assertEquals(driver.activity.getString(R.string.hint_geoservice_disabled), CustomSnackbar.message)
    }

    @Test
    fun regionStepsRestartTheAppInTheChosenRegionAndCity() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("region.steps"))

        val activity = driver.activity as NewMainActivity
        // The chosen region and city are read back from the settings holders. The map title
        // confirms that the screen shows that city.
        assertEquals(2, AppConfig.regionId)
        assertEquals(202, SecureSettings.getCity())
        assertEquals("Westcliff", activity.mapFragment!!.mapTitle.text.toString())
    }

    @Test
    fun aSignedInUserChangingToARegionWithoutTheirAccountIsSignedOut() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("region-signed-in.steps"))

        assertEquals(2, AppConfig.regionId)
        // The account is dropped when the region changes, and the profile form shows an empty
        // first name.
        assertFalse(SecureSettings.isAuthorized())
        assertEquals("", (driver.activity as NewMainActivity).profileFragment!!.editFirstName.text.toString())
    }

    @Test
    fun newsStepsShowTheNewIconUntilTheNewItemIsRead() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("news.steps"))

        // Exactly one visible Toolbar must be found in the decor view tree; single fails on none
        // or on more than one. After the read, the plain news item shows and the "new" variant is
        // hidden.
        val menu = driver.views(driver.activity.window.decorView).filterIsInstance<Toolbar>().single { it.isShown }.menu
        assertTrue(menu.findItem(R.id.news).isVisible)
        assertFalse(menu.findItem(R.id.newsnew).isVisible)
    }

    @Test
    fun faqStepsShowTheLinkedAnswerTheQuestionsAndAbout() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("faq.steps"))

        val activity = driver.activity as NewMainActivity
        // The adapter's count is one row more than the three questions.
        assertEquals(3, activity.faqFragment!!.page.list.adapter.count - 1)
        // The link the Documents row opens: the documents link of the region's information.
        assertEquals("https://central.example/documents", activity.infoViewModel.title.value)
        // The about screen exists, but faq.steps ends on the home tab.
        assertTrue(activity.aboutFragment != null && activity.homeFragment?.isVisible == true)
    }

    @Test
    fun linksOpenTheirScreensAndHistoryOnlyWithAnAccount() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val activity = driver.activity as NewMainActivity
        // The history link is followed while the user is signed out, so the app refuses it with a
        // dialog.
        driver.steps(listOf("link siticard://history"))
        // Signed out, the app refuses the history link with its message.
        fun texts(view: View): List<String> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else listOfNotNull((view as? TextView)?.text?.toString())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && activity.getString(R.string.service_unavailable) in texts(dialog.window!!.decorView))
        // The refusal must not open the account screen.
        assertTrue(activity.accountFragment == null)
        // Tapping OK closes the dialog before links.steps runs.
        driver.steps(listOf("tap OK"))
        driver.run(steps("links.steps"))

        // The last link started the closed app: a new activity, on the linked news item.
        val started = driver.activity as NewMainActivity
        // The last link started a new NewMainActivity, so the driver's activity is no longer the
        // one captured above.
        assertTrue(started !== activity && started.newsFragment?.isVisible == true)
        driver.steps(listOf("link siticard://history"))
        // Once an account exists, the same history link opens the account screen.
        assertTrue(started.accountFragment?.isVisible == true)
    }

    @Test
    fun supportStepsSendTwoFeedbackMessagesTheBackendKeeps() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("support.steps"))

        // The backend's /feedback endpoint returns the stored messages as text. The checks match
        // JSON fields in the order the backend writes them.
        val stored = URL("http://127.0.0.1:${server!!.address.port}/feedback").readText()
        assertTrue(stored, stored.contains("\"topic\":\"Card top-up\",\"email\":\"rider@example.com\",\"card\":\"9643000000000001\""))
        // The regex requires the second message's fields in order, with an attachment_size whose
        // first digit is 1 to 9, so the attachment reached the backend with a size of at least 1.
        assertTrue(stored, Regex("\"topic\":\"Lost card\".*\"card\":\"9643000000000002\".*\"attachment_size\":[1-9]").containsMatchIn(stored))
    }

    @Test
    fun feedbackCardStepsSendTheCardPickedFromTheFavourites() {
        server = BackendServer.start(0)
        // The driver is not kept, because only the feedback stored on the backend is checked.
        launch(server!!.address.port) { it.splashFragment?.isAdded != true }.run(steps("feedback-card.steps"))

        val stored = URL("http://127.0.0.1:${server!!.address.port}/feedback").readText()
        assertTrue(stored, stored.contains("\"topic\":\"Lost card\",\"email\":\"signup@example.com\",\"card\":\"9643000000000002\""))
    }

    @Test
    fun signupStepsEndAuthorizedOnTheTransportTab() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("signup.steps"))

        val activity = driver.activity as NewMainActivity
        assertTrue(SecureSettings.isAuthorized())
        assertEquals("signup@example.com", SecureSettings.getEmail())
        assertEquals("Ann", SecureSettings.getFirstName())
        // signup.steps sets no PIN, so the key is not kept under one, and the user lands on the
        // transport tab.
        assertFalse(SecureSettings.isPinSecure())
        assertEquals(activity.navTransportId, activity.navigation.selectedItemId)
        assertTrue(activity.transportCardFragment?.isVisible == true)
    }

    @Test
    fun signupRefusesAnEmptyEmailAndAWrongCode() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        // The steps are split at the first "tap Next" line, which is included. The e-mail error is
        // checked there, before the code page.
        val lines = stepLines("signup-errors.steps")
        driver.steps(lines.take(lines.indexOf("tap Next") + 1))
        val signup = (driver.activity as NewMainActivity).signUpFragment!!
        val mail = signup.childFragmentManager.fragments.single() as MailInputFragment
        assertEquals(driver.activity.getString(R.string.errorNotMail), mail.mailInputLayout.error)

        // The remaining lines enter a wrong confirmation code. The code page stays visible with
        // its message, and the user is still signed out.
        driver.steps(lines.drop(lines.indexOf("tap Next") + 1))
        val code = signup.confirmationFragment!!
        assertTrue(code.isVisible)
        assertEquals(driver.activity.getString(R.string.signup_code_wrong), code.viewModel.messageText.value)
        assertFalse(SecureSettings.isAuthorized())
    }

    /** The virtual-card issue screen, opened as the deep-link router opens it (no built screen links to it yet). */
    @Test
    fun issueScreenRefusesAnEmptyFieldIssuesAFreeCardAndStopsAtTheUnpaidPayment() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("signup.steps"))
        val activity = driver.activity as NewMainActivity
        // The issue screen is opened directly on the activity that signup.steps left signed in.
        activity.showVirtualCardIssue()
        driver.idle(1000)
        val lines = stepLines("vcard-issue.steps")
        val issue = activity.virtualCardIssueFragment!!
        // The first three lines leave a field empty, so the status names the missing "Last name".
        driver.steps(lines.take(3))
        driver.print()
        assertEquals(activity.getString(R.string.vcard_issue_field_required, "Last name"), issue.statusView.text.toString())

        driver.steps(lines.subList(3, 7))
        driver.print()
        val worker = activity.virtualCardViewModel.cityExport.cardManager
        val vid = worker.getUserCardsList().single()
        assertTrue(worker.cardFullDataPresent(vid))
        assertEquals(2, worker.getCardVisualInfo(vid).color)
        assertTrue(issue.statusView.text.contains(worker.getCardNumber(vid)))

        // The remaining lines go on to a paid issue. Its payment page is found by the tag
        // "pay_issue_fragment", and its WebView must have loaded the operation's URL.
        driver.steps(lines.drop(7))
        driver.print()
        val page = issue.childFragmentManager.findFragmentByTag("pay_issue_fragment") as PayIssueFragment
        val operation = activity.virtualCardViewModel.issueResult.value!!
        assertEquals(operation.url, shadowOf(page.webView).lastLoadedUrl)
        // runBlocking calls the card service directly. The issue operation's status is still 1,
        // and the user's card list is unchanged.
        assertEquals(1, runBlocking { activity.virtualCardViewModel.cityExport.virtualCards.service().getIssue(operation.id) }.status)
        assertEquals(listOf(vid), worker.getUserCardsList())
    }

    /** The pager of the user's virtual cards, opened by the virtual-card link. */
    @Test
    fun thePagerPicksTheDefaultCardAndWarnsOfABlockedOne() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("vcard-pager.steps")
        val swiped = lines.indexOf("swipe cardScroller back") + 1
        driver.steps(lines.take(swiped - 1))
        val activity = driver.activity as NewMainActivity
        val panel = activity.transportCardFragment!!.cardPanel!!
        val model = activity.virtualCardViewModel
        assertTrue(panel.isVisible)
        // The pager lists the user's two cards and then a "new" page. It opens on position 1, the
        // default card V-0003.
        assertEquals(listOf("V-0002", "V-0003", "new"), panel.virtualCardAdapter.itemList)
        assertEquals(1, panel.cardScroller.currentItem)
        // The status sync runs while the panel is shown.
        assertTrue(model.isScreenActive && model.syncLoop?.isActive == true)

        driver.steps(lines.subList(swiped - 1, swiped))
        driver.print()
        // Swiping back selects V-0002, stores position 0 as the selected position, and hides the
        // bottom panel.
        assertEquals("V-0002", model.selectedCard.value)
        assertEquals(0, app.ui.TransportCardChildFragment.getSelectedCardPosition())
        assertEquals(PanelState.HIDE, panel.bottomPanelState)

        driver.steps(lines.drop(swiped))
        driver.print()
        val reopened = activity.transportCardFragment!!.cardPanel!!
        // When the panel opens again, it starts on position 0 with the bottom panel shown and the
        // blocked-card warning, so V-0002 is the blocked card.
        assertEquals(0, reopened.cardScroller.currentItem)
        assertEquals(PanelState.SHOW, reopened.bottomPanelState)
        assertEquals(activity.getString(R.string.virtual_card_blocked_message), reopened.warningMessageText.text.toString())
    }

    /** A virtual card renamed and recoloured, its personal data opened, another removed from the device. */
    @Test
    fun thePagerEditsACardShowsItsPersonalDataAndRemovesAnother() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("vcard-manage.steps")
        // saved is the index just after the first "wait 1". The lines up to it rename and recolour
        // V-0002 to "Travel" with colour 4.
        val saved = lines.indexOf("wait 1") + 1
        driver.steps(lines.take(saved))
        val model = (driver.activity as NewMainActivity).virtualCardViewModel
        val worker = model.cityExport.cardManager
        assertEquals(listOf("V-0002", "V-0003", "new"), (driver.activity as NewMainActivity).transportCardFragment!!.cardPanel!!.virtualCardAdapter.itemList)
        assertEquals(ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo("Travel", 4), worker.getCardVisualInfo("V-0002"))

        // The single next line opens the personal data sheet. It is found among the panel's
        // fragments by a field whose value is "Rider".
        driver.steps(lines.subList(saved, saved + 1))
        val panel = (driver.activity as NewMainActivity).transportCardFragment!!.cardPanel!!
        assertTrue(panel.mFragmentManager.fragments.any { it is app.ui.PCardDetailsBottomSheet && it.cardDetail.fields.any { f -> f.value == "Rider" } })

        val removed = saved + lines.drop(saved).indexOf("wait 2") + 1
        driver.steps(lines.subList(saved + 1, removed - 3))
        // After the middle slice, V-0003 is the selected card, which is the card the last lines
        // remove.
        assertEquals("V-0003", model.selectedCard.value)
        driver.steps(lines.subList(removed - 3, lines.size))
        driver.print()
        // Only V-0002 is left on the device, and the pager shows it with the "new" page.
        assertEquals(listOf("V-0002"), worker.getUserCardsList())
        assertEquals(listOf("V-0002", "new"), (driver.activity as NewMainActivity).transportCardFragment!!.cardPanel!!.virtualCardAdapter.itemList)
    }

    /**
     * A card's edit sheet, then its personal data (the panel opened again by its link), open while
     * the system re-creates the activity (a rotation): each re-created sheet closes.
     */
    @Test
    fun aCardSheetOpenWhileTheActivityIsRecreatedCloses() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("vcard-manage.steps")
        // The steps stop once the edit sheet is open. sheets() also looks inside child fragment
        // managers, because the sheet belongs to a page.
        driver.steps(lines.take(lines.indexOf("tap Edit the card") + 1))
        assertTrue(sheets(driver.activity.supportFragmentManager).any { it is app.ui.VirtualCardBottomSheetFragment })
        driver.controller.recreate()
        driver.idle(1500)
        assertTrue(sheets(driver.activity.supportFragmentManager).none { it is app.ui.VirtualCardBottomSheetFragment })
        // After the re-creation, DeviceUtils.ignoreImeInsets is false again.
        assertFalse(app.settings.DeviceUtils.ignoreImeInsets)

        // The virtual-card link opens the panel again, and "Personal data" opens the second sheet
        // that is re-created next.
        driver.steps(listOf("link siticard://virtual", "tap Personal data"))
        assertTrue(sheets(driver.activity.supportFragmentManager).any { it is app.ui.PCardDetailsBottomSheet })
        driver.controller.recreate()
        driver.idle(1500)
        assertTrue(sheets(driver.activity.supportFragmentManager).none { it is app.ui.PCardDetailsBottomSheet })
    }

    @Test
    fun thePinSetAtSignupIsAskedForAtTheNextStart() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        driver.run(steps("signup-pin.steps"))
        assertTrue(SecureSettings.isPinSecure())

        // After the restart, four taps on key 1 enter 1111, which is not the PIN that
        // signup-pin.steps set. The pad stays open, shows its error, clears its dots and gives the
        // invalid-PIN message.
        driver.steps(listOf("restart") + List(4) { "tapid pinpad_key_1" })
        val pad = (driver.activity as NewMainActivity).pinPadFragment!!
        assertTrue(pad.isVisible)
        assertEquals(View.VISIBLE, pad.mImageViewPINErrorView.visibility)
        assertEquals(0, pad.dots.childCount)
        assertEquals(driver.activity.getString(R.string.invalid_pin_code), pad.statusView.text.toString())

        // "1234" is mapped to four tapid lines, one per digit. The right PIN closes the pad and
        // shows the home tab with the navigation.
        driver.steps("1234".map { "tapid pinpad_key_$it" })
        val activity = driver.activity as NewMainActivity
        assertFalse(pad.isVisible)
        assertTrue(activity.homeFragment?.isVisible == true)
        assertEquals(View.VISIBLE, activity.navigation.visibility)
    }

    @Test
    fun aCardHeldToThePhoneOpensItsBalance() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("card-nfc.steps")
        // The first two lines of card-nfc.steps end on the NFC card screen's processing error.
        driver.steps(lines.take(2))
        val card = (driver.activity as NewMainActivity).transportCardFragment!!
        assertEquals(driver.activity.getString(R.string.processing_error), card.nfcCardFragment!!.title.text.toString())

        driver.steps(lines.drop(2))
        val shared = card.getSharedCardInfoViewModel()
        assertTrue(card.transferFragment?.isVisible == true)
        assertEquals("9643000000000001", shared.cardStateNumber)
        // The tag's data gives a balance screen with two card-info entries, keyed "1" and "2", and
        // NFC recorded as the card's source.
        assertEquals(setOf("1", "2"), shared.cardInfo.keys)
        assertEquals(shared.sourceNfc, shared.cardSource)
    }

    @Test
    fun cardNumbersTypedOrScannedOpenTheirBalanceAndAWrongOneIsRefused() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("card-number.steps")
        // The lines before the scan button type a number that is refused. The lines from the
        // button on give a number that opens its balance.
        val scan = lines.indexOf("tapid imageAction")
        driver.steps(lines.take(scan))
        val card = (driver.activity as NewMainActivity).transportCardFragment!!
        assertEquals(driver.activity.getString(R.string.invalid_card_number), card.cardNumberFragment!!.cardNumberLayout!!.error)

        driver.steps(lines.drop(scan))
        val shared = card.getSharedCardInfoViewModel()
        assertTrue(card.transferFragment?.isVisible == true)
        assertEquals("9643000000000001", shared.cardStateNumber)
        // The card-info entry "1" carries a balance of 15000 from the backend.
        assertEquals(15000, shared.cardInfo["1"]!!.state.balance)
    }

    @Test
    fun aFavouriteCardIsSavedRenamedReopenedAndDeleted() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("favourites.steps")
        // The favourite is saved and renamed before the line that taps "Travel card". That line
        // and the ones after it reopen and delete the favourite.
        val reopen = lines.indexOf("tap Travel card")
        driver.steps(lines.take(reopen))
        val favorites = (driver.activity as NewMainActivity).favoriteCardsViewModel
        assertEquals(listOf("9643000000000001" to "Travel card"), favorites.cardsLoading.value!!.map { it.number to it.name })

        driver.steps(lines.drop(reopen))
        assertEquals(emptyList<Any>(), favorites.cardsLoading.value)
        // With no favourites left, the card screen goes back to the card-number input.
        assertTrue((driver.activity as NewMainActivity).transportCardFragment?.isCardNumberInputShown() == true)
    }

    @Test
    fun aFavouriteReopenedFromTheListIsRemovedByItsSheet() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("favourites.steps")
        // A removal step that is not in favourites.steps is appended after the long tap on "Home
        // card". It deletes the last favourite from its sheet.
        driver.steps(lines.take(lines.indexOf("longtap Home card") + 1) + "tapid remove_button")
        assertEquals(emptyList<Any>(), (driver.activity as NewMainActivity).favoriteCardsViewModel.cardsLoading.value)
    }

    /** A typed top-up amount below the product's minimum stays on the amount page; one within it is paid up to the unpaid page. */
    @Test
    fun aTopUpIsRefusedBelowTheMinimumAndStopsAtTheUnpaidPaymentPage() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("topup.steps")
        // refused is the index just after the first "tap Continue". Up to there, the amount is
        // refused, so the options page stays visible and the shared amount is 10000.
        val refused = lines.indexOf("tap Continue") + 1
        driver.steps(lines.take(refused))
        val card = (driver.activity as NewMainActivity).transportCardFragment!!
        val shared = card.getSharedCardInfoViewModel()
        assertTrue(card.optionsFragment?.isVisible == true)
        assertEquals(10000, shared.amount)

        // The lines after refused, up to and including "tap Pay", enter 15000 and create the
        // operation. The payment WebView must load that operation's URL.
        driver.steps(lines.take(lines.indexOf("tap Pay") + 1).drop(refused))
        val created = shared.createdOperation!!
        assertEquals(15000, shared.amount)
        assertEquals(created.url, shadowOf(card.webFragment!!.webView).lastLoadedUrl)

        driver.steps(lines.drop(lines.indexOf("tap Pay") + 1))
        // The operation stored on the backend still has status 1. The NFC screen shows its notice
        // of an operation that waits.
        assertEquals(1, BackendServer.operation(server, created.id).get("status").asInt)
        val nfc = (driver.activity as NewMainActivity).transportCardFragment!!.nfcCardFragment!!
        assertTrue(nfc.isVisible)
        assertEquals(View.VISIBLE, nfc.waitingOperationNotificationContainer.visibility)
    }

    /** The top-up's completed path: the operation is marked paid here (no billing in the stand-in); back from the bank the sheet shows it. */
    @Test
    fun aPaidOperationShowsTheCompleteOperationSheet() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("topup.steps")
        driver.steps(lines.take(lines.indexOf("tap Pay") + 1))
        val card = (driver.activity as NewMainActivity).transportCardFragment!!
        val created = card.getSharedCardInfoViewModel().createdOperation!!
        // addProperty changes the operation's JSON object held by the backend, so the next status
        // query reports 200.
        BackendServer.operation(server, created.id).addProperty("status", 200)

        // single() requires exactly one link line in topup.steps. That link stands for the return
        // from the bank.
        driver.steps(listOf(lines.single { it.startsWith("link ") }))
        val balance = (driver.activity as NewMainActivity).transportCardFragment!!.transferFragment!!
        assertTrue(balance.isVisible)
        assertTrue(balance.completeDialog?.isAdded == true)
    }

    /** A pay method: one whose name has no masked part ("*"), as a bank's fast-payment method, is listed as it is. */
    @Test
    fun aPayMethodWithoutAMaskedNumberIsListed() {
        // The adapter gets one pay method, id 3, named "SBP", with an empty third value, so its
        // name has no masked part.
        val adapter = app.adapters.SelectableListAdapter(-1, arrayListOf<Any?>(ru.cyvezo.transport.api.models.paymethod.PaymethodItem(3, "SBP", "")))
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0)
        // Bound on a thread of its own, so that a bind that never ends fails the test instead of hanging the run.
        val bind = Thread { adapter.onBindViewHolder(holder, 0) }.apply { isDaemon = true; start(); join(30_000) }
        // If the thread is still alive, the bind did not finish within 30 s.
        assertFalse(bind.isAlive)
        assertEquals("SBP", (holder as app.adapters.PaymethodHolder).maskedNumberView.text.toString())
    }

    /** The signed-in user's operations, filtered to a month, one opened to its detail, then a checked card's trips. */
    @Test
    fun historyShowsTheOperationsOneMonthsAnOperationsDetailAndTheCardsTrips() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("history.steps")
        // The test uses the first "tap Month" and the first "back" to split history.steps into the
        // list, the month with its detail, and the trips.
        val month = lines.indexOf("tap Month")
        val detail = lines.indexOf("back")
        driver.steps(lines.take(month))
        val activity = driver.activity as NewMainActivity
        // All three operations are listed before the filter, and a row text is found by date, time
        // and card number.
        assertEquals(listOf(3, 4, 5), activity.accountFragment!!.operations.map { it.id })
        assertNotNull(driver.find("02.05.2024 09:10  9643000000000001"))

        driver.steps(lines.subList(month, detail))
        // The month filter leaves operations 4 and 5, and the opened detail is operation 5.
        assertEquals(listOf(4, 5), activity.accountFragment!!.operations.map { it.id })
        assertEquals(5, activity.paymentDetailsFragment!!.operation!!.id)
        assertNotNull(driver.find("03.04.2024 07:45"))

        driver.steps(lines.drop(detail))
        val trips = activity.transportCardFragment!!.historyFragment!!
        assertTrue(trips.isVisible)
        assertNotNull(driver.find("03.05.2024 18:40"))
        // The page root's child at index 3 is the RecyclerView of the checked card's trips. Its
        // count of 4 is the three trips plus one more item.
        assertEquals(3 + 1, (trips.page.root as android.view.ViewGroup).getChildAt(3).let { it as androidx.recyclerview.widget.RecyclerView }.adapter!!.itemCount)
    }

    /**
     * The history's month sheet and then the region sheet open while the system re-creates the
     * activity (a rotation): each re-created sheet closes.
     */
    @Test
    fun theMonthAndRegionSheetsOpenWhileTheActivityIsRecreatedClose() {
        server = BackendServer.start(0)
        val driver = launch(server!!.address.port) { it.splashFragment?.isAdded != true }
        val lines = stepLines("history.steps")
        // The steps run up to and including "tap Month", so the month sheet is open when the
        // activity is re-created.
        driver.steps(lines.take(lines.indexOf("tap Month") + 1))
        assertTrue(sheets(driver.activity.supportFragmentManager).any { it is MonthPickerFragment })
        driver.controller.recreate()
        driver.idle(1500)
        assertTrue(sheets(driver.activity.supportFragmentManager).none { it is MonthPickerFragment })

        // After the Home tab, the first two lines of region.steps open the region sheet.
        driver.steps(listOf("tab Home") + stepLines("region.steps").take(2))
        assertTrue(sheets(driver.activity.supportFragmentManager).any { it is RegionBottomSheetFragment })
        driver.controller.recreate()
        driver.idle(1500)
        assertTrue(sheets(driver.activity.supportFragmentManager).none { it is RegionBottomSheetFragment })
    }

    /** A trip: one whose route names a percentage is listed with its route. */
    @Test
    fun aTripWhoseRouteHasAPercentSignIsListed() {
        // The trip item's route is "50%". The view type and the bind both use position 1, which is
        // where the trip is expected.
        val adapter = app.adapters.TripAdapter(RuntimeEnvironment.getApplication(), listOf(ru.cyvezo.transport.api.models.trip.TripItem("20240503184000", "50%", 0, 4550, 1)))
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(1))
        adapter.onBindViewHolder(holder, 1)
        // The percent sign must come through literally, after the "Route " prefix.
        assertEquals("Route 50%", (holder as app.adapters.TripViewHolder).routeView.text.toString())
    }

    /**
     * Steps files are resources under /steps on the test classpath. A missing file makes the !!
     * fail at once.
     */
    private fun steps(name: String) = File(javaClass.getResource("/steps/$name")!!.toURI())

    /** A steps file's steps: its lines less the blank ones and the comments. */
    private fun stepLines(name: String) = steps(name).readLines().filter { it.isNotBlank() && !it.startsWith("#") }

    /** The fragments shown by fm and, within them, by their children (the sheets a page opens). */
    private fun sheets(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + sheets(it.childFragmentManager) }

    /** Runs lines as a steps file does, each followed by the time the screen takes to settle. */
    private fun StepsDriver.steps(lines: List<String>) = lines.forEach {
        // Each step gets 1500 ms to settle before the next one, which is the same pause the tests
        // use after recreate().
        step(it)
        idle(1500)
    }

    /** The host's part: the backend address setting, a network with internet, a phone with NFC on, then the launcher activity. */
    internal fun launch(port: Int, testBuild: Boolean = System.getProperty("start.testBuild") == "true", done: (NewMainActivity) -> Boolean): StepsDriver {
        DeviceKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        // The test build (-Dstart.testBuild=true): the developer overrides (DevSettings) apply, read
        // from their settings as that build's start reads them.
        App.isTestBuild = testBuild
        // App.isTestBuild is set first, and DevSettings.init then runs with it in place.
        DevSettings.init(context)
        // A new process: nothing of an earlier test's settings is held in memory (the region and
        // city it cached are read again from this test's empty settings).
        SettingsState.loaded = false
        // The cached language and the fast-pay flag are process state, so they are reset as a new
        // process would have them.
        app.settings.DeviceUtils.cachedLanguage = null
        App.isFastPay = false
        // The backend address is written into the base settings file and read by load(). Setting
        // loaded back to false afterwards makes the activity find its settings unloaded and go
        // through the splash, which loads them again.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("api_url", "http://127.0.0.1:$port/").commit()
        SecureSettings.load()
        SettingsState.loaded = false
        // WorkManager runs scheduled works when the driver's verb work says (its test driver).
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // This gives the active network the internet capability, which the splash needs to take
        // its online path.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The NFC feature makes NfcAdapter.getDefaultAdapter return an adapter. Enabling it lets
        // NfcHelper.enableForegroundDispatch get past both of its early returns.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)

        // start builds NewMainActivity, optionally from an intent, and setup() takes it through
        // create, start and resume. It then waits for done, as in the loop below, and returns the
        // controller.
        val start = { intent: Intent? ->
            val controller = Robolectric.buildActivity(NewMainActivity::class.java, intent).setup()
            // The backend calls run on IO threads: let the main looper run while they answer.
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end && !done(controller.get())) {
                // Each pass advances the main looper by 100 ms of looper time and sleeps 20 ms of
                // real time, so replies from OkHttp's threads can arrive. After done holds or 30 s
                // pass, 500 ms more are run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            controller
        }
        // The driver gets both the first controller and the start function, so that restart and
        // link steps can build new activities.
        val driver = StepsDriver(start(null), start)
        // Any value of start.print turns on printing, "false" included, because only the
        // property's presence is checked.
        if (System.getProperty("start.print") != null) print(driver)
        return driver
    }

    private fun print(driver: StepsDriver) {
        // After the screen, this prints the content descriptions of the banners and the snackbar's
        // message and button text, if one is attached. A banner without a bound holder prints as
        // null.
        driver.print()
        (driver.activity as NewMainActivity).homeFragment?.bannerList?.let { list ->
            println("== banners: " + (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)?.itemView?.contentDescription })
        }
        (CustomSnackbar.instance?.dialog as? ClickableDialog)?.takeIf { it.isAdded }?.let { println("== snackbar: " + it.message + " [" + it.buttonText + "]") }
    }
}
