package ru.cyvezo.transport.api.models.faq

/** A question and its answer, ordered by weight. */
data class FaqItem(
    val id: Int,
    val title: String,
    val answer: String,
    val weight: Int = 0
)
