package main

import androidx.lifecycle.Observer

/**
 * Ignores every value. Observing a LiveData with it keeps the LiveData active (and its source
 * loading) for as long as the owner lives.
 */
class EmptyObserver : Observer<Any?> {
    override fun onChanged(value: Any?) {
    }
}
