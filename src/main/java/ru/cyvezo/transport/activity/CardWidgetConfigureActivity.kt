package ru.cyvezo.transport.activity

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.addCallback
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.background.CardListFragmentLoader
import app.background.CardProfileLoader
import app.background.SectorListFragmentLoader
import app.cards.CardEntry
import app.di.PushBridge
import app.settings.AppConfig
import app.settings.FeatureFlags
import kotlin.jvm.internal.Ref
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile

/**
 * The card widget's set-up screen (APPWIDGET_CONFIGURE): the user's cards whose sectors' state the
 * app has checked (CardListFragment), then, for a card with several, its sectors (SectorListFragment).
 * The chosen "<card number>|<sector>" is kept as "card-widget-<widget id>", where CardWidget reads
 * it; the widgets are drawn again and the host told that this one is set up.
 */
class CardWidgetConfigureActivity : WidgetConfigureActivity() {
    val cardNumber get() = selectedCardNumber
    var cardListFragment: Fragment? = null
    var sectorListFragment: Fragment? = null
    var subtitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this) { back() }
        lifecycleScope.launch {
            val worker = cardWorker()
            for (vid in worker.getUserCardsList()) {
                val number = worker.getCardNumber(vid)
                saveStates(number)
                val sectors = FeatureFlags.getCardSectors().filter { worker.getCardStateDescription(number, it.sector) != null }
                if (sectors.isEmpty()) continue
                val profile = Ref.ObjectRef<Any?>()
                try {
                    CardProfileLoader(this@CardWidgetConfigureActivity, vid, profile).load()
                } catch (_: Exception) {
                }
                cards.add(CardEntry(number, worker.getCardVisualInfo(vid).name, worker.getCardColor(vid)?.default, profile.element as CardProfile?, sectors))
            }
            CardListFragmentLoader(this@CardWidgetConfigureActivity, false).load()
        }
    }

    /**
     * The card's sectors are checked now and each one's state (its balance and whether it is
     * active) is kept for the widget; offline, the states kept before stay.
     */
    private suspend fun saveStates(number: String) {
        val results = try {
            withContext(Dispatchers.IO) { (application as App).component.cityExportProvider.get().repository.checkCard(number) }
        } catch (_: Exception) {
            return
        }
        for (state in results.values.map { it.state }) {
            val amount = state.balance?.let { getString(R.string.balance_page_amount, DecimalFormat("#.##").format(it / 100f)) }
            val active = getString(if (state.status == 1) R.string.balance_page_active else R.string.balance_page_blocked)
            cardWorker().saveCardStateDescription(number, state.sector, listOfNotNull(amount, active).joinToString(" · "))
        }
    }

    fun showTitle(title: String, subtitle: String?) {
        supportActionBar?.title = title
        supportActionBar?.subtitle = subtitle
    }

    suspend fun loadSectorList(sectors: List<Any?>) {
        cardListFragment?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        SectorListFragmentLoader(this, ArrayList(sectors)).load()
    }

    /** The sector list goes back to the cards; the card list leaves without a widget. */
    private fun back() {
        val sectors = sectorListFragment ?: return finish()
        supportFragmentManager.beginTransaction().remove(sectors).commit()
        sectorListFragment = null
        CardListFragmentLoader(this, true).load()
    }

    fun selectSector(sector: Int) {
        val number = selectedCardNumber ?: return
        getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), Context.MODE_PRIVATE)
            .edit(commit = true) { putString("card-widget-$appWidgetId", "$number|$sector") }
        PushBridge.sendWidgetUpdates()
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }
}
