package ru.cyvezo.transport.virtualcard

/** One personal-data field: its label (key), the caption shown for it (null if unknown) and the value. */
data class PCardInfoField(
    val label: String,
    val name: String?,
    val value: String?,
)
