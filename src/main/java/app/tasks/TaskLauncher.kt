package app.tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.rustore.sdk.core.tasks.Task

/**
 * Runs a suspending block as a RuStore task: the task completes with the block's result, or with
 * the error it throws.
 */
object TaskLauncher {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JvmStatic
    fun <T> fromCoroutine(block: suspend () -> T): Task<T> {
        val task = Task<T>()
        val completion = TaskCompletion(task)
        scope.launch {
            try {
                completion.setResult(block())
            } catch (e: Throwable) {
                completion.setException(e)
            }
        }
        return task
    }
}
