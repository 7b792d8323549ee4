package ru.cyvezo.transport.api.models.card

/** Result of a virtual-card user check: user status and the vids of the cards issued to the user. */
data class VirtualCardUser(
    val status: Int,
    val cards: List<String>? = null
)
