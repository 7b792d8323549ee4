package app.events

import android.content.Intent

/**
 * What a notification or another app hands the main activity with its intent: a link payload or
 * its arguments, or a card (the "number" a card's push carries), kept until the activity takes it.
 */
object EventBus {
    private var card: String? = null

    fun getFirstExtra(intent: Intent): String? = intent.getStringExtra("payload")

    fun getSecondExtra(intent: Intent): String? = intent.getStringExtra("args")

    fun hasCardExtra(intent: Intent): Boolean {
        card = intent.getStringExtra("number")
        return intent.hasExtra("number")
    }

    fun takeCardInfo(): String? = card.also { card = null }

    fun clearExtras() {
        card = null
    }
}
