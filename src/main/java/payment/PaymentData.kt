package payment

/**
 * A payment the user came back from (the return link of the payment page or the bank app): the
 * card it was made for and its operation, when the link names one. The transport card screen opens
 * the card with it and follows the operation.
 */
data class PaymentData(
    val cardNumber: String,
    val operationId: String? = null
)
