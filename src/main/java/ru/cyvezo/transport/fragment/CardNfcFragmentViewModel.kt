package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.card.CardCheckResult
import screens.WaitingOperationModel
import settings.ActivityBinder

class CardNfcFragmentViewModel(override val cityExport: CityExport) : ViewModel(), WaitingOperationModel {
    val errorCode = 1
    private val stepCount = -2

    val cardData = MutableLiveData<Map<String, CardCheckResult>?>()
    /**
     * Starts as an empty list rather than null, so observers always get a list.
     */
    val isReady = MutableLiveData<List<Any?>>(emptyList())
    val isReading = MutableLiveData<Boolean>()
    val isDone = MutableLiveData<Boolean>()
    val isError = MutableLiveData<Boolean>()
    val progress = MutableLiveData<Int>()
    val statusText = MutableLiveData<String?>()

    val isEnabled = MutableLiveData(false)

    val message = MutableLiveData("")

    /** The note about an operation that waits for the card; the card screen shows it while not null. */
    override val waitingOperationText = MutableLiveData<String?>()

    private var isRunning = false

    /**
     * Binding needs the current activity; if it is null, the !! throws and the catch leaves the
     * view model unbound.
     */
    init {
        try {
            ActivityBinder.bind(App.currentActivity!!)
        } catch (_: Exception) {
            // The activity may not be set yet
        }
    }
}
