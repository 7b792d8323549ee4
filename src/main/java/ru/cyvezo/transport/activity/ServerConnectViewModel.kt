package ru.cyvezo.transport.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

/**
 * Watches whether the backend can be reached while the main screen is shown (ServerConnectTask
 * runs the check every 10 s through InternetCheckAction). internetState is each check's answer.
 * When the server answers again after a failed check, connectionState turns true once, so the
 * activity tells the user that the service is available again; not while paused (the activity is
 * in the background), and not again before the activity has shown it (it clears dialogShown and
 * sets connectState back to false when it does).
 */
class ServerConnectViewModel(val repositories: CityExport) : ViewModel() {

    /** True while the check loop should go on. */
    @JvmField
    var checkPending = false

    /** True once the server has answered; the loop then only waits. */
    @JvmField
    var isConnected = false

    /** Set while the activity is paused. */
    @JvmField
    var paused = false

    /** Set when a "connection is back" message waits to be shown. */
    @JvmField
    var dialogShown = false

    /** The answer of the last check: true when the network is up and the server answered. */
    val internetState = MutableLiveData<Boolean>()

    val connectState = MutableLiveData(false)

    /** What the activity observes: true when the connection to the server is back. */
    val connectionState: LiveData<Boolean> get() = connectState

    private var lost = false

    private val checkObserver = Observer<Boolean> { answered ->
        if (answered) {
            if (!lost) {
                isConnected = true
            } else if (!paused && !dialogShown) {
                // While paused the checks go on, so the message comes once the activity is back.
                lost = false
                isConnected = true
                dialogShown = true
                connectState.value = true
            }
        } else {
            isConnected = false
            lost = true
        }
    }

    init {
        internetState.observeForever(checkObserver)
    }

    override fun onCleared() {
        checkPending = false
        internetState.removeObserver(checkObserver)
        super.onCleared()
    }
}
