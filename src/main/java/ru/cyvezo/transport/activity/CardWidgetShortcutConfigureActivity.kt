package ru.cyvezo.transport.activity

import android.appwidget.AppWidgetManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import app.cards.CardEntry
import app.ui.CardListFragment
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.launch
import ru.cyvezo.transport.ActivityComponent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualCardWorkerProvider

/**
 * The shortcut widget's set-up screen (APPWIDGET_CONFIGURE): the user's cards (CardListFragment);
 * the card list's callback keeps the chosen one as "card-widget-shortcut-<widget id>", draws the
 * widget and tells the host that it is set up.
 */
class CardWidgetShortcutConfigureActivity : AppCompatActivity(), GeneratedComponentManager<Any> {
    var selectedCardNumber: String? = null
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    val cards = ArrayList<CardEntry>()

    private val component by lazy { ActivityComponent((application as App).component) }

    /** The component the hosted Hilt fragments (CardListFragment) take. */
    override fun generatedComponent(): Any = component

    fun cardWorker() = (application as App).component.virtualCardWorkerProvider.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without a choice cancels the widget.
        setResult(RESULT_CANCELED)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        setContentView(R.layout.activity_widget_configure)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.widget_choose_card)
        lifecycleScope.launch {
            val worker = cardWorker()
            for (vid in worker.getUserCardsList()) {
                val profile = try { worker.getCardProfile(vid) } catch (_: Exception) { null }
                cards.add(CardEntry(worker.getCardNumber(vid), worker.getCardVisualInfo(vid).name, worker.getCardColor(vid)?.default, profile, emptyList()))
            }
            supportFragmentManager.beginTransaction().add(R.id.container, CardListFragment(), "card_list_fragment").commit()
        }
    }
}
