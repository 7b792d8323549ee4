package app.ui

/** The user's operations of a card, as the card-number page keeps them by card number. */
typealias UserOperations = ru.cyvezo.transport.api.models.operation.OperationItem
