package screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * The home screen's note about an operation that waits (showWaitingOperationNotification): it is
 * shown through the home model's waitingOperationText (WaitingOperationModel) while the operation is pending.
 */
class HomeWaitingOperationTask(
    private val viewModel: WaitingOperationModel,
    private val operation: String,
    private val time: Int?,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        followWaitingOperation(viewModel.cityExport, viewModel.waitingOperationText, operation, time, context)
    }
}
