package screens

import android.content.Context
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.delay
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R

/** How often a waiting operation is asked for again. */
private const val WAITING_POLL_MS = 15_000L

/**
 * Follows a payment operation (its id as text) until it is no longer pending (status 1). While it
 * is pending, text holds the note shown above the screen ("in about time minutes" when time is
 * given); afterwards, or when the operation cannot be read, text is null and the note goes away.
 * Runs in the view model's scope, so it ends with the view model.
 */
internal suspend fun followWaitingOperation(
    cityExport: CityExport,
    text: MutableLiveData<String?>,
    operation: String,
    time: Int?,
    context: Context
) {
    val id = operation.trim().toIntOrNull() ?: return
    while (true) {
        val item = try {
            cityExport.operationRepository.getOperation(id)
        } catch (e: Exception) {
            null
        }
        if (item == null || item.status != 1) {
            text.value = null
            return
        }
        text.value = if (time != null && time > 0) {
            context.getString(R.string.waiting_operation_notice_time, time)
        } else {
            context.getString(R.string.waiting_operation_notice)
        }
        delay(WAITING_POLL_MS)
    }
}
