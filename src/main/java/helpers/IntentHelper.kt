package helpers

import android.content.Intent
import android.net.Uri
import payment.PaymentData
import ru.cyvezo.transport.api.models.card.CardCreatedOperation

/**
 * Reads the launch intents the main activity routes: operation links and push notifications
 * ("oid", "operation_number"), and the payment return link. A payment link ends in "payment" (its
 * host or last path segment) and carries the card number and operation as query parameters; the
 * payment it describes stays pending until the activity has opened it.
 */
object IntentHelper {
    private var pending: PaymentData? = null

    /** The operation number of an operation link or extra, null without one. */
    @JvmStatic
    fun operationNumber(intent: Intent): String? =
        intent.getStringExtra("operation_number")?.takeIf { it.isNotEmpty() }
            ?: query(intent.data, "operation_number")

    /**
     * The operation id of a push notification ("oid", an Int or a String extra) or of a link,
     * null without one.
     */
    @JvmStatic
    fun operationId(intent: Intent): String? {
        if (intent.hasExtra("oid")) {
            val text = intent.getStringExtra("oid")
            if (!text.isNullOrEmpty()) return text
            val id = intent.getIntExtra("oid", -1)
            if (id >= 0) return id.toString()
        }
        return query(intent.data, "oid")
    }

    /**
     * Whether the intent is a payment return link. The payment it names (a card number is needed)
     * becomes the pending payment; a link without one leaves none pending.
     */
    @JvmStatic
    fun isPaymentIntent(intent: Intent): Boolean {
        val uri = intent.data ?: return false
        if (uri.host != "payment" && uri.lastPathSegment != "payment") return false
        val number = query(uri, "number")
        pending = if (number != null) PaymentData(number, query(uri, "operation")?.toIntOrNull()?.let { CardCreatedOperation(it) }) else null
        return true
    }

    /** The payment of the last payment link, until clearPending. */
    @JvmStatic
    fun pendingPayment(): PaymentData? = pending

    @JvmStatic
    fun clearPending() {
        pending = null
    }

    private fun query(uri: Uri?, name: String): String? =
        try {
            uri?.getQueryParameter(name)?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            // Opaque URIs (mailto:, tel:) have no query.
            null
        }
}
