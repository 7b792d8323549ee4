package app.map.tags

/** Sends the feedback form to the backend. */
interface FeedbackRepository {
    /**
     * Sends a message on topic, with the contact e-mail and the card number it is about (either may
     * be null) and an optional picture; answers the id the backend gave the message.
     */
    suspend fun sendFeedback(text: String, topic: String, email: String?, card: String?, attachment: ByteArray?): Int
}
