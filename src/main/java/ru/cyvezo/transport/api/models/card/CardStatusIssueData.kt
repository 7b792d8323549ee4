package ru.cyvezo.transport.api.models.card

/** Decrypted issue answer: the Base64 key container and the card uid. */
data class CardStatusIssueData(
    val key: String,
    val uid: String
)
