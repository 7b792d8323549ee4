package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Payment operations: creating a top-up or purchase, following it, and the user's history. */
class OperationRepository(private val api: ApiClient) {

    /**
     * Creates a payment of amount kopecks for product operationId of the card's sector, paid with the
     * saved bank card paymethodId or, when null, on the returned payment page.
     */
    suspend fun createOperation(number: String, sector: Int, operationId: Int, amount: Int, paymethodId: Int? = null): CardCreatedOperation =
        api.post<CardCreatedOperation>(
            "operations",
            mapOf(
                "number" to number.filter { !it.isWhitespace() },
                "sector" to sector,
                "operation" to operationId,
                "amount" to amount,
                "paymethod" to paymethodId
            ),
            type<CardCreatedOperation>()
        ).require()

    /** The operation with this id; an unknown id throws ApiException(7). */
    suspend fun getOperation(id: Int): OperationItem =
        api.get<OperationItem>("operations/$id", type<OperationItem>()).require()

    /** Operations of these cards that are still waiting for payment or for the card (empty when none). */
    suspend fun checkOperations(numbers: List<String>): List<OperationItem> =
        api.post<List<OperationItem>>(
            "operations/pending",
            mapOf("numbers" to numbers.map { n -> n.filter { !it.isWhitespace() } }),
            type<List<OperationItem>>()
        ).require()

    /**
     * One page (0-based) of the signed-in user's operations, newest first; months ("yyyyMM") limits
     * them to those months.
     */
    suspend fun getOperations(page: Int, size: Int, months: List<String>? = null): List<OperationItem> =
        api.get<List<OperationItem>>(
            "operations", type<List<OperationItem>>(),
            mapOf("page" to page, "size" to size, "month" to months?.takeIf { it.isNotEmpty() })
        ).require()
}
