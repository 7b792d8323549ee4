package payment

import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOperationItem

/**
 * A payment the user came back from (the return link of the payment page or the bank app): the
 * card it was made for and the operation it created, when the link names one. The transport card
 * screen (CardNavigationFragment, as its cardOperationData) opens the card with it and follows the
 * operation; a link carries neither the card's title, balance and state nor the product bought.
 */
data class PaymentData(
    val card: String,
    val createdOperation: CardCreatedOperation? = null,
    val title: String = "",
    val balance: Int? = null,
    val source: Int = 0,
    val operation: CardOperationItem? = null
)
