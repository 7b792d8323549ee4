package ru.cyvezo.transport.virtualcard

/** Decrypted personal data of a card: its fields, the personalisation expiry and the extra block. */
data class PCardInfoDetail(
    val fields: List<PCardInfoField>,
    val expdate: String?,
    val extra: String?,
)
