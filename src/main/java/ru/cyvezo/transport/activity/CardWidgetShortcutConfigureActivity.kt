package ru.cyvezo.transport.activity

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.cards.CardEntry
import app.ui.CardListFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R

/**
 * The shortcut widget's set-up screen (APPWIDGET_CONFIGURE): the user's cards (CardListFragment);
 * the card list's callback keeps the chosen one as "card-widget-shortcut-<widget id>", draws the
 * widget and tells the host that it is set up.
 */
class CardWidgetShortcutConfigureActivity : WidgetConfigureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
