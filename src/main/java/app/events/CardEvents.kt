package app.events

import androidx.lifecycle.MutableLiveData

/** Card events the screens hand on to whoever shows them next (e.g. an issue paid in a bank app). */
object CardEvents {
    val events = MutableLiveData<Any>()

    fun post(event: Any) {
        events.postValue(event)
    }
}
