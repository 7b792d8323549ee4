package app.tasks

import androidx.lifecycle.viewModelScope
import app.ui.TransportCardChildFragment
import app.ui.syncVirtualCards
import kotlinx.coroutines.launch
import android.os.Handler

/**
 * A step the virtual-card panel posts once its view is made (kind 8): the cards' status sync runs
 * while the panel is shown (one loop per model, as the main screen's start launches it).
 */
class DeferredRunnable(val kind: Int, val fragment: TransportCardChildFragment, val handler: Handler) : Runnable {
    override fun run() {
        val model = fragment.virtualCardViewModel
        model.isScreenActive = true
        if (model.syncLoop?.isActive != true) model.syncLoop = model.viewModelScope.launch { model.syncVirtualCards(false) }
    }
}
