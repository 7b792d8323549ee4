package screens

import androidx.lifecycle.MutableLiveData
import ru.cyvezo.transport.CityExport

/**
 * A view model whose screen shows the note about an operation that waits for the card (the home
 * screen, the card screen). The waiting-operation tasks read the operation through cityExport and
 * put the note's text into waitingOperationText; the screen shows its note while that is not null.
 */
interface WaitingOperationModel {
    val cityExport: CityExport
    val waitingOperationText: MutableLiveData<String?>
}
