package ru.cyvezo.transport.virtualcard

/** Which colour id a card profile uses; the list is stored as "card-profile-color-list" (Gson JSON). */
data class CardProfileColorChain(
    val profile: Int,
    val color: Int,
)
