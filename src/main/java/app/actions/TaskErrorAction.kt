package app.actions

import app.tasks.TaskCompletion

/**
 * Fails a task with error: given the task's completion, it completes the task with the error, so
 * the task's failure listeners get it. kind names the call site; every kind fails the task.
 */
class TaskErrorAction(val error: Throwable, val kind: Int) : (TaskCompletion<*>) -> Unit {

    override fun invoke(completion: TaskCompletion<*>) {
        completion.setException(error)
    }
}
