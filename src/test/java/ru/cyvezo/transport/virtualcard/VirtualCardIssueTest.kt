/*
 * Runs IssueCardJob and removeCardCoroutine from the app's UI code against a real
 * VirtualCipurseCardWorkerImpl, then checks what the worker holds after each step. Before each
 * test, the device key store is installed, cityExport's card storage is pointed at the worker, the
 * user signs in, and the view model is built on that cityExport.
 */
package ru.cyvezo.transport.virtualcard

import app.ui.IssueCardJob
import app.ui.removeCardCoroutine
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.cyvezo.transport.App
import ru.cyvezo.transport.DeviceKeyStore
import ru.cyvezo.transport.api.BackendTestBase
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/**
 * Issue of a virtual card and its removal and restore as the card worker takes
 * them: the backend's keys and data are provisioned into the worker (with the device key store),
 * a paid profile stays at its unpaid payment page, and a missing personal field is refused.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class VirtualCardIssueTest : BackendTestBase() {
    /**
     * JUnit builds a new test instance for each test method, so each test gets a new worker
     * object.
     */
    private val worker = VirtualCipurseCardWorkerImpl()
    private lateinit var model: VirtualCardViewModel

    @Before
    fun signInWithAWorker() = runBlocking {
        // Installed before any card is provisioned into the worker.
        DeviceKeyStore.install()
        // The app's card storage now reads and writes through this same worker, so the view
        // model's calls show up in the worker's state.
        cityExport.cardStorage = WorkerCardStorage(worker)
        signIn()
        model = VirtualCardViewModel(cityExport)
    }

    @Test
    fun aFreeCardIsProvisionedRemovedAndRestored() = runBlocking {
        // The job is invoked with the runBlocking scope; the 2 passed here is the colour read back
        // from the worker's visual info below.
        IssueCardJob(model, "", 2, 4, mapOf("name_last" to "Ivanova", "name_first" to "Maria")).invoke(this)

        // pendingCardId holds the vid of the card just issued.
        val vid = model.pendingCardId!!
        assertEquals(listOf(vid), worker.getUserCardsList())
        assertTrue(worker.cardFullDataPresent(vid))
        val number = model.getCardNumber(vid)!!
        // The view model and the worker agree on the card number.
        assertEquals(number, worker.getCardNumber(vid))
        assertEquals(2, worker.getCardVisualInfo(vid).color)
        assertEquals("Ivanova", worker.getPCardInfoDetail(vid)!!.fields.first { it.label == "name_last" }.value)

        // Removing the card leaves the worker with no user cards.
        removeCardCoroutine(model, vid)
        assertEquals(emptyList<String>(), worker.getUserCardsList())
        val card = cityExport.virtualCards.service().restoreCard(number)
        // restoreCard returns the full card bundle from the service, and provision puts it back
        // into the worker under the same vid, returning true.
        assertTrue(model.provision(card.vid, card.number, card.profile, card.auth, card.init, card.data, card.pdata))
        assertEquals(listOf(vid), worker.getUserCardsList())
        assertTrue(worker.cardFullDataPresent(vid))
    }

    @Test
    fun aPaidCardStaysUnpaidAndAMissingFieldIsRefused() = runBlocking {
        IssueCardJob(model, "", 1, 1).invoke(this)
        val operation = model.issueResult.value!!
        // A plain GET of the payment url only shows the page, unlike the POST in
        // VirtualCardServiceTest, so the page says Not paid and the issue stays at status 1.
        val page = OkHttpClient().newCall(Request.Builder().url(operation.url!!).build()).execute().use { it.body!!.string() }
        assertTrue(page.contains("Not paid"))
        assertEquals(1, cityExport.virtualCards.service().getIssue(operation.id).status)

        // Only name_last is given here, so the job sets an error, and no card reaches the worker.
        IssueCardJob(model, "", 1, 2, mapOf("name_last" to "Ivanova")).invoke(this)
        assertNotNull(model.errorState.value)
        assertEquals(emptyList<String>(), worker.getUserCardsList())
    }
}
