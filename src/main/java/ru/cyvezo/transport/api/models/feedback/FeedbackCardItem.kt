package ru.cyvezo.transport.api.models.feedback

/** A card offered in the feedback form: number, name, type and hex colour ("" for none). */
data class FeedbackCardItem(
    val number: String,
    val name: String,
    val type: Int,
    val color: String
)
