package ru.cyvezo.transport.api.models.info

/** A social network page of the operator: type (e.g. "vk", "tg") and its address. */
data class SocialItem(
    val type: String,
    val url: String
)
