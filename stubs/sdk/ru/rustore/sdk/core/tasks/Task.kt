// Stand-in for the RuStore SDK core tasks (ru.rustore.sdk.core.tasks), which no public registry serves. It holds
// only what the app calls: a task that is completed once, with a result or an error, and hands that outcome to
// its listeners on the main thread, as the SDK's tasks do.
package ru.rustore.sdk.core.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}

class Task<T> {
    private val lock = Any()
    private var done = false
    private var result: T? = null
    private var error: Throwable? = null
    private val successListeners = ArrayList<OnSuccessListener<in T>>()
    private val failureListeners = ArrayList<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = addListeners(listener, null)

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = addListeners(null, listener)

    /** Adds a success and/or a failure listener. */
    private fun addListeners(success: OnSuccessListener<in T>?, failure: OnFailureListener?): Task<T> {
        synchronized(lock) {
            success?.let { successListeners.add(it) }
            failure?.let { failureListeners.add(it) }
            if (!done) return this
        }
        deliver(success, failure)
        return this
    }

    /** Completes the task with a result; a task completes once, later calls are ignored. */
    fun setResult(value: T) = complete(value, null)

    /** Completes the task with an error; a task completes once, later calls are ignored. */
    fun setException(throwable: Throwable) = complete(null, throwable)

    private fun complete(value: T?, throwable: Throwable?) {
        synchronized(lock) {
            if (done) return
            done = true
            result = value
            error = throwable
        }
        deliver(null, null, all = true)
    }

    private fun deliver(success: OnSuccessListener<in T>?, failure: OnFailureListener?, all: Boolean = false) {
        Handler(Looper.getMainLooper()).post {
            val successes = if (all) synchronized(lock) { ArrayList(successListeners) } else listOfNotNull(success)
            val failures = if (all) synchronized(lock) { ArrayList(failureListeners) } else listOfNotNull(failure)
            val thrown = error
            if (thrown == null) {
                @Suppress("UNCHECKED_CAST")
                successes.forEach { it.onSuccess(result as T) }
            } else {
                failures.forEach { it.onFailure(thrown) }
            }
        }
    }
}
