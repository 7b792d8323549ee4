package ru.cyvezo.transport.virtualcard

/** How the user shows a virtual card: its name (empty for none) and palette colour 1..8 (0 for none). */
data class VirtualCardVisualInfo(
    val name: String,
    val color: Int,
) {
    /** The card-edit sheet's form (id, name, creation time, colour, shown): the name and colour are kept. */
    constructor(vid: String, name: String, create: Long, color: Int, shown: Boolean) : this(name, color)

    val create: Long get() = 0
}
