package app.map.tags

import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.repository.OperationRepository

/** The operation [id] as the backend has it now (the one a payment of the card created). */
suspend fun OperationCoroutine(repository: OperationRepository, id: Int): OperationItem = repository.getOperation(id)

/** The operations of these cards that still wait for payment or for the card. */
suspend fun CheckCardOperations(numbers: List<Any?>, repository: OperationRepository): List<OperationItem> =
    repository.checkOperations(numbers.map { it.toString() })
