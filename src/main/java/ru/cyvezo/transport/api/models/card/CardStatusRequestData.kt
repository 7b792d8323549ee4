package ru.cyvezo.transport.api.models.card

/** Card data sent, encrypted, with a status request: MF digest, nonce and the Base64 file contents. */
data class CardStatusRequestData(
    val digest: String?,
    val nonce: String?,
    val image: String?,
    val idf: String?,
    val vrf: String?,
    val token: String?
)
