package ru.cyvezo.transport.api.models.info

/** The HTML information page of a region. */
data class InfoPage(
    val html: String? = null
)
