package main

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import screens.RefreshVirtualCardsTask

/**
 * The main activity's observer of its view models, one kind per source:
 * 0 the server connection state (Boolean), 1 the region's cities (List of MapListItem),
 * 2, 3 and 4 the virtual-card sync, update and cleanup works (List of WorkInfo),
 * 5 to 8 the loading flags of the info, region map, FAQ and news models (Boolean).
 */
class MainObserver(private val activity: NewMainActivity, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                // The connection came back while the user is on the screen: say so once, and let
                // the model report the next return.
                val connected = value as Boolean? ?: false
                if (connected && activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                    val model = activity.serverConnectViewModel
                    model.dialogShown = false
                    model.connectState.value = false
                    activity.showMessage(0, activity.getString(R.string.server_connection_restored))
                }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                activity.cityList = value as List<MapListItem>? ?: emptyList()
            }
            2, 3, 4 -> {
                // When the last run of a work has finished, the cards it changed are read again.
                @Suppress("UNCHECKED_CAST")
                val works = value as List<WorkInfo>? ?: emptyList()
                if (works.isNotEmpty() && works.all { it.state.isFinished }) {
                    val model = activity.virtualCardViewModel
                    model.viewModelScope.launch(block = RefreshVirtualCardsTask(model))
                }
            }
            else -> {
                // Every loading flag goes through onLoadingFinished, which acts only once all the
                // models are idle.
                activity.onLoadingFinished()
            }
        }
    }
}
