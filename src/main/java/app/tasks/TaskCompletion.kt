package app.tasks

import ru.rustore.sdk.core.tasks.Task

/**
 * The completing side of a RuStore task: whoever holds it decides the task's outcome once, with a
 * result or an error, and the task's listeners are told.
 */
class TaskCompletion<T>(val task: Task<T>) {

    fun setResult(result: T) {
        task.setResult(result)
    }

    fun setException(error: Throwable) {
        task.setException(error)
    }
}
