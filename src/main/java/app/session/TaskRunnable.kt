package app.session

import android.os.Looper
import app.datastore.preferences.IdleTaskHandler

/**
 * mode 0 — выполняет задачу сразу; иначе откладывает её
 * до простоя очереди сообщений текущего потока.
 */
class TaskRunnable(
    val task: () -> Unit,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            // Any other mode hands the task to the current thread's message queue, where it runs
            // once the queue goes idle.
            0 -> task.invoke()
            else -> Looper.myQueue().addIdleHandler(IdleTaskHandler(task))
        }
    }
}
