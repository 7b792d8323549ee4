package ru.cyvezo.transport.virtualcard

/** How the user shows a virtual card: its name (empty for none) and palette colour 1..8 (0 for none). */
data class VirtualCardVisualInfo(
    val name: String,
    val color: Int,
)
