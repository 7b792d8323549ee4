package ru.cyvezo.transport.virtualcard

/** A card's personal data as stored: the encrypted Base64 block and the server's last-update stamp. */
data class PCardInfo(
    val data: String,
    val updated: String?,
)
