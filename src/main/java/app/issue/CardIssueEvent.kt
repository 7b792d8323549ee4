package app.issue

import ru.cyvezo.transport.api.models.card.CardIssueOperation

/** A card issue whose payment went on in another app. */
data class CardIssueEvent(val operationId: String, val operation: CardIssueOperation)
